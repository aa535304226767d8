/*
 * Builds the confirm button label for a guidance prompt, chosen by whether the prompt carries an
 * action key.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class GuidanceConfirmButtonLabel(
    private val activeGuidancePrompt: ClinicalGuidancePrompt
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // A blank action key gives RENSEIGNER, otherwise OUI — OUVRIR, matching the case where
        // confirming records feedback.
        Text(
            if (activeGuidancePrompt.actionKey.isBlank()) {
                "RENSEIGNER"
            } else {
                "OUI — OUVRIR"
            }
        )
    }

}
