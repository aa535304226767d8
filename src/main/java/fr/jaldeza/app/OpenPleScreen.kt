/*
 * Callback that sets the shared current-screen state to "ple" on each call.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OpenPleScreen(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "ple"
    }
}
