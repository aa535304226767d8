/*
 * A no-argument callback that points the shared current-screen state at "traumatisme".
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

private class NavigateToTraumatisme(
    private val currentScreen: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "traumatisme"
    }
}
