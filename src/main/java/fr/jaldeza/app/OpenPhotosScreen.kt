/*
 * Callback that sets the shared current-screen state to "photos" on each call.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OpenPhotosScreen(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "photos"
    }
}
