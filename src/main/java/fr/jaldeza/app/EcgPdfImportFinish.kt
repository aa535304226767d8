/*
 * Runs the last step of a PDF ECG import as a no-argument callback. It clears the busy flag when
 * the fence accepts this token and scope. A successful Result then either commits its pages or
 * discards them, and a failed Result shows an error. Committing needs a chain of checks that ends
 * with the commit callback itself.
 */
package fr.jaldeza.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Suppress("FunctionName")
internal class EcgPdfImportFinish(
    private val ecgImportFence: AsyncResultFence,
    private val importToken: Long,
    private val importScope: String,
    private val result: Result<List<PhotoItem>>,
    private val ecgImportInProgress: MutableState<Boolean>,
    private val scope: EcgImportScope,
    private val context: Context,
    private val currentEcgBilan: State<BilanData>,
    private val commitEcgPages: State<(EcgImportScope, List<PhotoItem>) -> Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The busy flag is cleared only when the fence accepts this token and scope; otherwise it
        // is left as it is.
        if (ecgImportFence.accepts(importToken, importScope)) {
            ecgImportInProgress.value = false
        }
        val value = result.getOrNull()
        if (value != null) {
            val current = currentEcgBilan.value
            // The && chain short-circuits, so commitEcgPages runs only after finish, the draft
            // generation check and the scope match all return true.
            if (ecgImportFence.finish(importToken, current.missionTrackingId.orEmpty()) &&
                draftWriteFence.isCurrent(scope.generation) &&
                scope.matches(current, draftWriteFence.capture()) &&
                commitEcgPages.value(scope, value)
            ) {
                Toast.makeText(context, "ECG intégré avec son PDF original : ${value.size} page(s).", Toast.LENGTH_LONG).show()
            } else {
                // Any failed check, including a commit that returns false, discards the pending
                // pages for this import scope.
                discardPendingEcg(context, importScope, value)
                Toast.makeText(context, "Import ECG annulé : le dossier ou l'écran a changé.", Toast.LENGTH_LONG).show()
            }
        }
        val error = result.exceptionOrNull()
        // A Result holds either a value or an error, so this branch never runs after the one
        // above. A null message falls back to the fixed text.
        if (error != null && ecgImportFence.finish(importToken, currentEcgBilan.value.missionTrackingId.orEmpty())) {
            Toast.makeText(context, error.message ?: "Import du PDF ECG impossible.", Toast.LENGTH_LONG).show()
        }
    }
}
