/*
 * Back action that returns the shared screen state to "accueil".
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

private class ScoresBack(
    private val currentScreen: MutableState<String>,
) : () -> Unit {
    override fun invoke() { currentScreen.value = "accueil" }
}
