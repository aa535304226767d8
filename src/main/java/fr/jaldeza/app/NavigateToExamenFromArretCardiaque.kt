/*
 * Sets the shared current-screen state to "examen" each time it is invoked, with nothing else
 * done.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class NavigateToExamenFromArretCardiaque(
    private val currentScreen: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        currentScreen.value = "examen"
    }
}
