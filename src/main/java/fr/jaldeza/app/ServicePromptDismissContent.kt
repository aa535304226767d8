package fr.jaldeza.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Dismiss button for the service prompt: it only clears showServicePrompt and leaves currentScreen
 * unchanged, so the user stays where they were.
 */
internal class ServicePromptDismissContent(
    private val showServicePrompt: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = { showServicePrompt.value = false },
            content = MainActivityLabels.laterButtonText
        )
    }
}
