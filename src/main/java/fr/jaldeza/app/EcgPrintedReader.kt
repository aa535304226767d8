/*
 * Runs on-device text recognition over one ECG photo and returns the recognised text, its parsed
 * report and a source record carrying the file's SHA-256. The object-level busy flag lets only one
 * read run at a time, and the photo file is hashed before decoding and again after recognition so
 * that a source changed in between is rejected. The recognizer client, the bitmap and the busy
 * flag are released by the task's completion listener once a task is launched, otherwise by the
 * outer finally block. The whole read runs on the IO dispatcher under a 45-second timeout.
 */
package fr.jaldeza.app

import android.content.Context
import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object EcgPrintedReader {
    /**
     * Set by compareAndSet when a read starts and cleared by whichever release path owns the
     * resources at that point.
     */
    private val taskRunning = AtomicBoolean(false)
    /**
     * Runs the completion listener on the thread that completes the task, so release happens
     * without handing off to another executor.
     */
    private val directExecutor = Executor { command -> command.run() }

    suspend fun read(context: Context, photo: PhotoItem): EcgPrintedReadback =
        withTimeout(45_000L) {
        withContext(Dispatchers.IO) {
            require(photo.category.startsWith("ECG", ignoreCase = true)) { "Sélectionnez une page ECG." }
            // A concurrent second call fails here instead of waiting; because the try block starts
            // below, its failure does not clear the flag held by the running read.
            check(taskRunning.compareAndSet(false, true)) {
                "Une lecture ECG se termine encore. Réessayez après quelques instants."
            }
            // Becomes true right after process() returns a task; from then on only the listener
            // releases resources, so the finally block must not close or recycle a second time.
            var launched = false
            var client: TextRecognizer? = null
            var bitmap: Bitmap? = null
            try {
                val hash = ecgSourceSha256(photo.path)
                coroutineContext.ensureActive()
                // A null decode becomes an IllegalStateException while launched is still false, so
                // the finally block does the cleanup.
                bitmap = decodePhotoBitmap(context, photo.path, 2048, photo.rotationDegrees)
                    ?: error("Page ECG illisible. Réimportez le document.")
                client = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                coroutineContext.ensureActive()
                val text = suspendCancellableCoroutine { cont ->
                    val input = InputImage.fromBitmap(bitmap, 0)
                    val task = client.process(input)
                    launched = true
                    // Once the task is launched, the listener releases the recognizer, the bitmap and the busy flag.
                    task.addOnCompleteListener(directExecutor) { completed ->
                        try {
                            // After a cancellation, for example the timeout, the result is
                            // dropped, but the finally below still releases everything.
                            if (!cont.isActive) return@addOnCompleteListener
                            if (completed.isSuccessful) cont.resume(completed.result.text)
                            else cont.resumeWithException(
                                IllegalStateException("Lecture du texte ECG impossible.")
                            )
                        } finally {
                            runCatching { client.close() }
                            bitmap.recycle()
                            taskRunning.set(false)
                        }
                    }
                }
                coroutineContext.ensureActive()
                require(text.isNotBlank()) { "Aucun texte imprimé exploitable. Le tracé reste disponible pour relecture." }
                // This limit matches the parser's own character cap, so parsing never truncates
                // text accepted here.
                require(text.length <= 20_000) { "Trop de texte sur cette page. Relisez directement le document." }
                // Re-hashing after recognition ties the returned hash to the same bytes that were
                // read.
                check(hash == ecgSourceSha256(photo.path)) { "La source ECG a changé. Relancez la lecture." }
                return@withContext EcgPrintedReadback(
                    EcgReviewSource(
                        photo.path,
                        photo.category,
                        photo.dateTime,
                        photo.rotationDegrees,
                        hash
                    ),
                    text,
                    parseEcgPrintedReport(text)
                )
            } finally {
                // Without a launched task, nothing else will release these resources.
                if (!launched) {
                    runCatching { client?.close() }
                    bitmap?.recycle()
                    taskRunning.set(false)
                }
            }
        }
    }
}
