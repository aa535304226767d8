/*
 * Lists each complete imported native ECG PDF as a button that saves the original file to a
 * document the user picks. A click stores the record's owner key, a captured fence generation and
 * the document id, then opens the system create-document picker. The picker callback checks that
 * record, fence and document are unchanged, reads the verified bytes on the IO dispatcher, and
 * checks again. It then writes with truncation and reads the file back to confirm. While a request
 * or write is pending, `selected` or `writing` disables every button.
 */
package fr.jaldeza.app

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun EcgOriginalPdfExport(bilan: BilanData, fence: DraftWriteFence) {
    val context = LocalContext.current
    // The launcher callback is registered once, so it reads `latest.value` to see the current
    // bilan rather than the one from first composition.
    val latest = rememberUpdatedState(bilan)
    val scope = rememberCoroutineScope()
    // These three are saveable so the pending request survives activity recreation while the
    // picker is open. `generation` starts at -1 until a click captures one.
    var selected by rememberSaveable { mutableStateOf("") }
    var owner by rememberSaveable { mutableStateOf("") }
    val generation = rememberSaveable { mutableLongStateOf(-1L) }
    var writing by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val document = selected
        // Cleared before the null-uri check, so a cancelled picker also re-enables the buttons.
        selected = ""
        if (uri == null) return@rememberLauncherForActivityResult
        val exported = completeNativeEcgPdfs(latest.value.photos).firstOrNull { it.documentId == document }
        val missionTrackingId = latest.value.missionTrackingId
        val requestOwner = owner
        val requestGeneration = generation.longValue
        // Aborts if the document is gone, the owner key differs, or the fence generation captured
        // at click time is no longer current.
        if (exported == null ||
            nativeEcgOwnerKey(latest.value) != requestOwner ||
            !fence.isCurrent(requestGeneration) ||
            exported !in completeNativeEcgPdfs(latest.value.photos)
        ) {
            Toast.makeText(context, "Le dossier a changé. Export ECG annulé.", Toast.LENGTH_LONG).show()
            return@rememberLauncherForActivityResult
        }
        writing = true
        scope.launch {
            var exportBytes: ByteArray? = null
            try {
                withContext(Dispatchers.IO) {
                    exportBytes = readVerifiedNativeEcg(context, missionTrackingId, exported)
                }
                // The record may have changed while the PDF was being read.
                if (nativeEcgOwnerKey(latest.value) != requestOwner ||
                    !fence.isCurrent(requestGeneration) ||
                    exported !in completeNativeEcgPdfs(latest.value.photos)
                ) throw IllegalStateException("Le dossier a changé. Export ECG annulé.")
                // `exportBytes` is a var assigned inside a lambda, so it cannot be smart-cast and
                // needs an explicit non-null check.
                val bytes = checkNotNull(exportBytes)
                withContext(Dispatchers.IO) {
                    // Mode "wt" truncates the destination, so an older, longer file leaves no
                    // trailing bytes after the PDF.
                    val output = context.contentResolver.openOutputStream(uri, "wt")
                        ?: throw IllegalStateException("La destination du PDF est indisponible.")
                    output.use { it.write(bytes) }
                    // A null input stream counts as a failed verification.
                    val verified = context.contentResolver.openInputStream(uri)?.use {
                        matchesExportedNativePdf(it, bytes)
                    } ?: false
                    if (!verified) throw IllegalStateException("Relecture du PDF exporté impossible.")
                }
                Toast.makeText(context, "PDF original vérifié et exporté.", Toast.LENGTH_LONG).show()
            } catch (cause: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of showing the failure
                // toast. The finally block still wipes and resets.
                throw cause
            } catch (_: Exception) {
                Toast.makeText(context, "Export du PDF original non confirmé. Vérifiez la destination.", Toast.LENGTH_LONG).show()
            } finally {
                // Wipe the clear PDF bytes from memory.
                exportBytes?.fill(0)
                writing = false
            }
        }
    }
    // Recomputed only when the photo list changes.
    val documents = remember(bilan.photos) { completeNativeEcgPdfs(bilan.photos) }
    // Photos in this category that have no original PDF attached.
    if (bilan.photos.any { it.ecgOriginalPdf == null && it.category.startsWith("ECG PC-ECG500", true) }) {
        Text("Les anciens PDF ont été conservés sous forme de pages. Pour disposer du fichier original, importez-le à nouveau.")
    }
    // True when a photo references a PDF id that is not among the complete documents.
    if (bilan.photos.mapNotNull { it.ecgOriginalPdf }.any { p -> documents.none { it.documentId == p.documentId } }) {
        Text("Un ECG importé est incomplet. Seules les pages conservées peuvent être partagées.")
    }
    documents.forEachIndexed { index, reference ->
        val original = bilan.photos.firstOrNull { it.ecgOriginalPdf == reference }
        // Empty when no photo holds exactly this reference.
        val label = original?.dateTime ?: ""
        OutlinedButton(
            onClick = {
                owner = nativeEcgOwnerKey(latest.value)
                generation.longValue = fence.capture()
                selected = reference.documentId
                launcher.launch("ECG-original-${index + 1}.pdf")
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !writing && selected.isEmpty(),
        ) { Text("Exporter le PDF original ${index + 1} · ${reference.count} p. · $label") }
    }
}
