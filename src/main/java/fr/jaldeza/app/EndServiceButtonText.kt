/*
 * Renders the bold end-of-service label "J'AI TERMINÉ MON SERVICE" in uiRed, and is called like a
 * function through its invoke operator.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object EndServiceButtonText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("J'AI TERMINÉ MON SERVICE", fontWeight = FontWeight.Bold, color = uiRed)
    }
}
