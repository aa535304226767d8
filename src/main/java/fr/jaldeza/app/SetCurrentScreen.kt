/*
 * Callback that stores whatever screen name it receives into the shared currentScreen state,
 * without checking it.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class SetCurrentScreen(private val currentScreen: MutableState<String>) : (String) -> Unit {
    override fun invoke(screen: String) {
        currentScreen.value = screen
    }
}
