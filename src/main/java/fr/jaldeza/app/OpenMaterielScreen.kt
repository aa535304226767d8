/*
 * Callback that sets the shared current-screen state to "materiel" on each call.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OpenMaterielScreen(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "materiel"
    }
}
