/*
 * Callback that writes "ple" into the shared current-screen state on each invocation.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OpenPleScreenFromTs(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "ple"
    }
}
