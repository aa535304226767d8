/*
 * Callback that writes "materiel" into the shared current-screen state on each invocation.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OpenMaterielScreenFromPle(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "materiel"
    }
}
