/*
 * Opens the PDF kept for a pending send in a viewer, and reports failure through the shared status
 * text instead of throwing.
 */
package fr.jaldeza.app

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

import java.io.File

internal class EnvoiPreviewClick(
    private val scope: ColumnScope,
    private val context: Context,
    private val entry: PendingSendEntry,
    private val status: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Any exception thrown by the preview is caught and turned into a status message.
        runCatching {
            previewRouteSheetPdf(
                context,
                File(entry.pdfPath),
                "Apercu_Envoi.pdf",
                "Visualiser le PDF conservé"
            )
        }.onFailure { status.value = "Aperçu indisponible : PDF conservé ou visionneuse à vérifier." }
    }
}
