/*
 * Ends a PDF export by clearing the busy flag and reporting either an error or the result of
 * opening the share flow. After a share attempt it also tries to delete the file.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import java.io.File

internal class ExportPdfTask(
    private val pdf: File?,
    private val scope: ColumnScope,
    private val operationInProgress: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val context: Context,
    private val snapshot: RouteSheetData,
) : () -> Unit {

    override fun invoke() {
        operationInProgress.value = false

        // A null file means generation failed, and return leaves invoke before sharing or
        // deletion.
        val pdf = pdf ?: run {
            status.value = "Erreur pendant la génération du PDF."
            return
        }

        // Any exception thrown by shareRouteSheetPdf is caught here and only changes the status
        // message.
        runCatching {
            shareRouteSheetPdf(context, pdf, snapshot)
        }.onSuccess {
            status.value = "Feuille prête à être imprimée ou partagée."
        }.onFailure {
            status.value = "PDF créé, mais le partage n'a pas pu s'ouvrir."
        }

        // Deletion runs whether sharing succeeded or failed, and any error it raises is ignored.
        runCatching { pdf.delete() }
    }

}
