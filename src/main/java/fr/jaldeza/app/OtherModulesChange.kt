/*
 * Change callback that sets the shared screen state to any screen name it is given, as given.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

private class OtherModulesChange(
    private val currentScreen: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(nouveauEcran: String) { currentScreen.value = nouveauEcran }
}
