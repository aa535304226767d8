package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/**
 * Opens the manual mission report. The string is the router's key for that screen.
 */
internal class OpenMissionReportScreen(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "compte_rendu"
    }
}
