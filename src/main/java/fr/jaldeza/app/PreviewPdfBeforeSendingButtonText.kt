/*
 * Renders the bold label "VISUALISER LE PDF AVANT ENVOI" as Material 3 Text in the default color,
 * and the object is called through invoke.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object PreviewPdfBeforeSendingButtonText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("VISUALISER LE PDF AVANT ENVOI", fontWeight = FontWeight.Bold)
    }
}
