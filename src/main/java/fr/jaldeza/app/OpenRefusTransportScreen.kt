package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/**
 * Opens the transport refusal form. The string is the router's key for that screen.
 */
internal class OpenRefusTransportScreen(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "refus_transport"
    }
}
