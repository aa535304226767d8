/*
 * A no-argument callback that points the shared screen state at "autres_modules".
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class NavigateToAutresModules(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "autres_modules"
    }
}
