package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/**
 * Opens the signature of the bilan. The string is the router's key for that screen.
 */
internal class OpenSignatureScreen(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "signature"
    }
}
