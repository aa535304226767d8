/*
 * Confirm button for the service prompt: one click closes the prompt and sets currentScreen to
 * "service", so both state writes happen together.
 */
package fr.jaldeza.app

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ServicePromptConfirmContent(
    private val showServicePrompt: MutableState<Boolean>,
    private val currentScreen: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Button(
            onClick = {
                showServicePrompt.value = false
                currentScreen.value = "service"
            },
            content = MainActivityLabels.configureServiceButtonText
        )
    }
}
