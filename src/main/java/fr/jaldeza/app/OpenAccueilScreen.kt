/*
 * Callback that sets the shared current-screen state to "accueil" on each call.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OpenAccueilScreen(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "accueil"
    }
}
