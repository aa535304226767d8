/*
 * Opens the PDF kept for a pending send entry for preview when clicked, and reports a failed
 * opening through the shared status text.
 */
package fr.jaldeza.app

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

import java.io.File

private class PendingPdfPreviewClick(
    private val columnScope: ColumnScope,
    private val context: Context,
    private val entry: PendingSendEntry,
    private val status: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // runCatching turns any exception thrown by the preview call into a failed result.
        val opened = runCatching {
            previewRouteSheetPdf(
                context,
                File(entry.pdfPath),
                "Apercu_Envoi.pdf",
                "Visualiser le PDF conservé"
            )
        }.isSuccess
        // On success the status text stays as it was.
        if (!opened) {
            status.value = "Aperçu indisponible : PDF conservé ou visionneuse à vérifier."
        }
    }
}
