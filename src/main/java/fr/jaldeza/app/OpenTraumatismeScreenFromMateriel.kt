/*
 * Callback that writes "traumatisme" into the shared current-screen state whenever it is invoked.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OpenTraumatismeScreenFromMateriel(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "traumatisme"
    }
}
