/*
 * Callback that sets the shared current-screen state to "traumatisme" on each call.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OpenTraumatismeScreen(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "traumatisme"
    }
}
