/*
 * Renders the bold print-or-export label "IMPRIMER / EXPORTER L'ANNEXE" as Material 3 Text in the
 * theme's default color.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object PrintAnnexButtonText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("IMPRIMER / EXPORTER L'ANNEXE", fontWeight = FontWeight.Bold)
    }
}
