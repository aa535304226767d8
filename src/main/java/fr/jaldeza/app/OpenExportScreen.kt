package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/**
 * Opens the export and sending of the bilan. The string is the router's key for that screen.
 */
internal class OpenExportScreen(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "export"
    }
}
