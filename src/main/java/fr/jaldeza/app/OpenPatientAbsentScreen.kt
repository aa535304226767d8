package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/**
 * Opens the absent-patient form. The string is the router's key for that screen.
 */
internal class OpenPatientAbsentScreen(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "patient_absent"
    }
}
