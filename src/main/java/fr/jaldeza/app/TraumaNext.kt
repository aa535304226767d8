/*
 * Next action that moves the shared screen state to "materiel".
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

private class TraumaNext(
    private val currentScreen: MutableState<String>,
) : () -> Unit {
    override fun invoke() { currentScreen.value = "materiel" }
}
