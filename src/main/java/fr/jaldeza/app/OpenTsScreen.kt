/*
 * Callback that sets the shared current-screen state to "ts" on each call.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OpenTsScreen(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "ts"
    }
}
