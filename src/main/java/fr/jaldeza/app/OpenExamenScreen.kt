/*
 * Callback that sets the shared current-screen state to "examen" on each call.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OpenExamenScreen(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "examen"
    }
}
