/*
 * Callback that writes any received screen name straight into the shared currentScreen state,
 * unvalidated.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class SetCurrentScreenFromOtherModules(private val currentScreen: MutableState<String>) : (String) -> Unit {
    override fun invoke(screen: String) {
        currentScreen.value = screen
    }
}
