/*
 * Finishes an import of ECG files that were already received. It checks that the record and the
 * draft still match, then commits the imported pages. Next it deletes each received file whose
 * original page is among the committed pages and reports the result. A failed check or commit
 * discards the imported pages and returns before any receipt is deleted.
 */
package fr.jaldeza.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File

@Suppress("FunctionName")
internal class ReceivedEcgImportFinish(
    private val ecgImportFence: AsyncResultFence,
    private val importToken: Long,
    private val importScope: String,
    private val receptionId: String,
    private val generation: Long,
    private val scope: EcgImportScope,
    private val context: Context,
    private val imported: List<PhotoItem>,
    private val received: List<Pair<File, EcgOriginalPdfPage>>,
    private val reports: List<File>,
    private val errors: List<String>,
    private val ecgImportInProgress: MutableState<Boolean>,
    private val currentEcgBilan: State<BilanData>,
    private val commitEcgPages: State<(EcgImportScope, List<PhotoItem>) -> Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (ecgImportFence.accepts(importToken, importScope)) {
            ecgImportInProgress.value = false
        }
        val current = currentEcgBilan.value
        // Along with the fence and scope checks, the record's reception id must equal receptionId,
        // and a null id is compared as empty.
        if (!ecgImportFence.finish(importToken, current.missionTrackingId) ||
            current.ecgReceptionId.orEmpty() != receptionId ||
            !draftWriteFence.isCurrent(generation) ||
            !scope.matches(current, draftWriteFence.capture())
        ) {
            discardPendingEcg(context, importScope, imported)
            return
        }
        // An empty import skips the commit but still goes on to delete receipts.
        if (imported.isNotEmpty() && !commitEcgPages.value(scope, imported)) {
            discardPendingEcg(context, importScope, imported)
            Toast.makeText(context, "Sauvegarde ECG non confirmée. Les reçus restent disponibles.", Toast.LENGTH_LONG).show()
            return
        }
        // Committed pages are derived from the existing photos plus the new ones, so a receipt can
        // be deleted for a page that was already in the record.
        val committedPages = completeNativeEcgPdfs(current.photos + imported).toSet()
        var deletedReceipts = 0
        // A receipt is counted only if its page is committed and File.delete returns true.
        received.forEach { (receipt, originalPage) ->
            if (originalPage in committedPages && receipt.delete()) {
                deletedReceipts += 1
            }
        }
        // For example, with three reports and two deleted receipts, the first branch wins even if
        // pages were imported.
        val message = when {
            deletedReceipts < reports.size -> "Import partiel. Vérifiez les reçus restants."
            imported.isEmpty() -> "Ces ECG sont déjà intégrés au bilan."
            else -> "ECG intégré avec son original : ${imported.size} page(s)."
        }
        // The first collected error, if there is one, replaces the computed message.
        Toast.makeText(context, errors.firstOrNull() ?: message, Toast.LENGTH_LONG).show()
    }
}
