package fr.jaldeza.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Reads one stored (sealed) page with the on-device recognizer; blocking work stays off the main thread. */
internal suspend fun recognizeStoredPage(context: Context, path: String): Text = withContext(Dispatchers.IO) {
    val bitmap = decodePhotoBitmap(context, path, 3072, medicalDocumentRotation(path))
        ?: throw IOException("Photo illisible. Reprendre la photo de près, sans reflet.")
    val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    try {
        Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0)))
    } finally {
        recognizer.close()
        bitmap.recycle()
    }
}

/**
 * A text field whose content can also be photographed: the page is sealed in the field's capture
 * store while it is read, the read text is shown for correction, and only a confirmed text is
 * added to the field. The capture is dropped once the crew has confirmed or dismissed the text.
 */
@Composable
fun TextScanField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    bilan: BilanData,
    minLines: Int = 3,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val processing = remember { mutableStateOf(false) }
    val detectedText = remember { mutableStateOf("") }
    val showReview = remember { mutableStateOf(false) }
    val currentBilan = rememberUpdatedState(bilan)
    val onResult = TextScanCameraResultHandler(context, processing, detectedText, showReview)
    val camera = rememberDocumentCamera { file, taken ->
        val store = runCatching { pendingFieldCaptures(context, currentBilan.value, label) }.getOrNull()
        if (!taken || store == null) {
            file.delete()
            processing.value = false
            return@rememberDocumentCamera
        }
        scope.launch {
            try {
                val page = withContext(Dispatchers.IO) { store.finishCamera(file, medicalDocumentRotation(file.path)) }.last()
                onResult(recognizeStoredPage(context, page.absolutePath))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                processing.value = false
                Toast.makeText(context, e.message ?: "Lecture du texte impossible.", Toast.LENGTH_LONG).show()
            }
        }
    }
    // The field's captures end with the review, whatever its outcome.
    fun discardCaptures() {
        runCatching { pendingFieldCaptures(context, currentBilan.value, label).discard() }
    }
    Column(Modifier.fillMaxWidth()) {
        Field(label, value, onValueChange, minLines = minLines)
        OutlinedButton(
            enabled = !processing.value,
            onClick = {
                try {
                    val file = pendingFieldCaptures(context, bilan, label).prepareCamera()
                    processing.value = true
                    camera(file)
                } catch (e: Exception) {
                    Toast.makeText(context, e.message ?: "Photo impossible.", Toast.LENGTH_LONG).show()
                }
            },
        ) { Text(if (processing.value) "Lecture du texte…" else "Scanner du texte") }
    }
    if (showReview.value) {
        val confirm = TextScanConfirmAction(onValueChange, value, context, label, detectedText, showReview)
        val dismiss = TextScanDismissAction(detectedText, showReview)
        AlertDialog(
            onDismissRequest = { dismiss(); discardCaptures() },
            title = { Text("Texte lu pour « $label »") },
            text = {
                OutlinedTextField(
                    value = detectedText.value,
                    onValueChange = TextScanDetectedTextHandler(detectedText),
                    label = { Text("Vérifier et corriger avant l'ajout") },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = { TextButton(onClick = { confirm(); discardCaptures() }) { Text("AJOUTER AU CHAMP") } },
            dismissButton = { TextButton(onClick = { dismiss(); discardCaptures() }) { Text("ANNULER") } },
        )
    }
}
