/*
 * Renders the bold label "VISUALISER LA FEUILLE ACTUELLE"; calling the object runs its invoke
 * operator, so it reads like a composable function.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object PreviewCurrentSheetButtonText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("VISUALISER LA FEUILLE ACTUELLE", fontWeight = FontWeight.Bold)
    }
}
