/*
 * Callback that switches the shared current-screen state to "accueil" on each invocation.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OpenAccueilScreenFromScores(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "accueil"
    }
}
