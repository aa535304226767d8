/*
 * Runs an on-device scan of the captured pages and loads the result into the review states.
 * Invoking it sets busy, clears the error, records the patient key and snapshots the capture
 * generation and paths, then scans in a coroutine of the given scope. Progress is written as
 * "current / total". A result is kept only if the generation still matches, and any other failure
 * except cancellation becomes the error text.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StartAnalysisAction(
    private val patientKey: String,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val analysisPatientKeyState: MutableState<String>,
    private val captureGenerationState: MutableState<Int>,
    private val capturePathsState: MutableState<List<String>>,
    private val context: Context,
    private val progressState: MutableState<String>,
    private val extractionState: MutableState<MedicalDocumentExtraction?>,
    private val reviewedState: MutableState<List<MedicalDocumentEntry>>,
    private val sourcePagesState: MutableState<List<Set<Int>>>,
    private val layoutKeysState: MutableState<List<String>>,
    private val selectedState: MutableState<Set<Int>>,
    private val patientConfirmedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        busyState.value = true
        errorState.value = ""
        analysisPatientKeyState.value = patientKey
        // This snapshot is taken before launch so the check after the scan can detect a capture
        // that restarted meanwhile.
        val generation = captureGenerationState.value
        // Copied so that later changes to the captured list cannot alter the pages being scanned.
        val paths = capturePathsState.value.toList()
        scope.launch {
            try {
                val batch = scanMedicalDocumentBatchLocally(context, paths.map { File(it) }) { current, total ->
                    progressState.value = "$current / $total"
                }
                // A new capture started while scanning: discard this result.
                check(captureGenerationState.value == generation) {
                    "Le dossier patient a chang\u00e9. Recommencez le scan."
                }
                val extraction = batch.extraction
                extractionState.value = extraction
                reviewedState.value = extraction.items
                sourcePagesState.value = batch.sourcePages
                layoutKeysState.value = batch.layoutKeys
                // Pre-select only the entries that are not flagged as uncertain.
                selectedState.value = extraction.items.indices.filter { !extraction.items[it].uncertain }.toSet()
                // This flag is reset to false for every newly loaded result.
                patientConfirmedState.value = false
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope stops the coroutine instead of being shown
                // as an error.
                throw e
            } catch (e: Exception) {
                // A failed generation check arrives here as IllegalStateException, so its message
                // becomes the displayed error.
                errorState.value = e.message
                    ?: "Analyse indisponible. Aucun \u00e9l\u00e9ment n'a \u00e9t\u00e9 ajout\u00e9."
            } finally {
                // Busy is cleared after success, error or cancellation alike.
                busyState.value = false
            }
        }
    }
}
