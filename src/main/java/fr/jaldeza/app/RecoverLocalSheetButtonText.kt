/*
 * Renders the bold label "RÉCUPÉRER UNE FEUILLE LOCALE" colored with uiOrange, where most of the
 * other bold labels keep the default color.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object RecoverLocalSheetButtonText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("RÉCUPÉRER UNE FEUILLE LOCALE", fontWeight = FontWeight.Bold, color = uiOrange)
    }
}
