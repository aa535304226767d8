package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/**
 * Opens the history of past services. The string is the router's key for that screen.
 */
internal class OpenServiceHistoryScreen(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "historique_service"
    }
}
