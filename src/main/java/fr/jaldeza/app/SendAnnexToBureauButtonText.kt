/*
 * Renders the bold label "ENVOYER L'ANNEXE AU BUREAU" in the default color; callers invoke the
 * object directly as a composable.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object SendAnnexToBureauButtonText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("ENVOYER L'ANNEXE AU BUREAU", fontWeight = FontWeight.Bold)
    }
}
