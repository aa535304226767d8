package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/**
 * Opens the day's route sheet. The string is the router's key for that screen.
 */
internal class OpenRouteSheetScreen(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "feuille_route"
    }
}
