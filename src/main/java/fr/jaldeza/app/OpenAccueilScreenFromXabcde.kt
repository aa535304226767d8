/*
 * Callback that writes "accueil" into the shared current-screen state on each call.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OpenAccueilScreenFromXabcde(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "accueil"
    }
}
