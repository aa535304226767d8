package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/**
 * Opens the service set-up, where the vehicle and crew of the day are chosen. The string is the router's key for that screen.
 */
internal class OpenServiceScreen(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "service"
    }
}
