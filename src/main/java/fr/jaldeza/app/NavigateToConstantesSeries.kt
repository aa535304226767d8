/*
 * Sets the shared current-screen state to "constantes_series" each time it is invoked, with
 * nothing else done.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class NavigateToConstantesSeries(
    private val currentScreen: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        currentScreen.value = "constantes_series"
    }
}
