/*
 * Labels the dismiss button of a guidance prompt: PLUS TARD when the action key is blank,
 * otherwise NON.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class GuidanceDismissButtonLabel(
    private val activeGuidancePrompt: ClinicalGuidancePrompt
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Uses the same blank check as the dismiss handler's feedback branch.
        Text(
            if (activeGuidancePrompt.actionKey.isBlank()) {
                "PLUS TARD"
            } else {
                "NON"
            }
        )
    }

}
