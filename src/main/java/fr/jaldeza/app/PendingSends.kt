package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.Serializable
import java.util.UUID
import org.json.JSONObject

/** A send that failed for a reason a later try may cure; its PDF is kept sealed beside the queue. */
data class PendingSendEntry(
    val id: String,
    val pdfPath: String,
    val kind: String = "",
    val bilan: BilanData = BilanData(),
    // OperationalUploadMetadata as JSON, since the upload type itself is not serialisable.
    val metadataJson: String? = null,
    val queuedAt: String = "",
) : Serializable {
    val label: String get() = metadataJson?.let { runCatching { JSONObject(it) }.getOrNull() }
        ?.let { "${if (kind == "material") "Contrôle matériel et véhicule" else kind} — ${it.optString("vehicle")} ${it.optString("registration")}".trim() }
        ?: "${bilan.motif.ifBlank { kind }} ${bilan.date}".trim()

    companion object {
        private const val serialVersionUID = 1L
    }
}

data class PendingQueueResult(val queued: Boolean)

private val pendingLock = Any()

private fun pendingDir(context: Context): File = operationalDir(context, "pending")
private fun pendingQueueFile(context: Context): File = File(pendingDir(context), "queue.amb")

fun readPending(context: Context): List<PendingSendEntry> = synchronized(pendingLock) {
    readSealedList(context, pendingQueueFile(context))
}

/**
 * Queues a copy of the PDF (the caller deletes its own), sealed, with what the upload needs to be
 * sent again. Not queued when the copy or the list cannot be written.
 */
fun queuePendingPdf(
    context: Context,
    pdf: File,
    kind: String,
    bilan: BilanData,
    metadata: OperationalUploadMetadata?,
): PendingQueueResult = synchronized(pendingLock) {
    val id = UUID.randomUUID().toString()
    val copy = File(pendingDir(context), "$id.pdf.amb")
    if (!copyToEncryptedStorage(context, pdf, copy)) return PendingQueueResult(false)
    val entry = PendingSendEntry(id, copy.absolutePath, kind, bilan, metadata?.toJson()?.toString(), currentDateTime())
    val queued = writeSealedList(context, pendingQueueFile(context), readPending(context) + entry)
    if (!queued) copy.delete()
    PendingQueueResult(queued)
}

/** Takes a send off the queue and deletes its PDF; false when the list cannot be rewritten. */
fun clearPending(context: Context, id: String): Boolean = synchronized(pendingLock) {
    val entries = readPending(context)
    val entry = entries.firstOrNull { it.id == id } ?: return true
    if (!writeSealedList(context, pendingQueueFile(context), entries.filterNot { it.id == id })) return false
    File(entry.pdfPath).delete()
    true
}

fun refreshEnvoisEnAttente(context: Context, entries: MutableState<List<PendingSendEntry>>) {
    entries.value = readPending(context)
}

/** Sends a queued PDF again (blocking); a success takes it off the queue. */
fun resendPending(context: Context, entry: PendingSendEntry): UploadResult {
    val plain = pdfWorkFile(context, "envoi_${entry.id}.pdf")
    return try {
        val bytes = readStoredFileBytes(File(entry.pdfPath))
        try {
            plain.writeBytes(bytes)
        } finally {
            bytes.fill(0)
        }
        val metadata = entry.metadataJson?.let(::JSONObject)?.let {
            OperationalUploadMetadata(
                it.optString("controlType"), it.optString("vehicle"), it.optString("registration"),
                it.optString("createdAt"), it.optString("validatedBy"), it.optInt("issueCount"),
            )
        }
        val result = uploadPdfToServerDetailed(context, plain, entry.bilan, metadata = metadata)
        if (result.success) clearPending(context, entry.id)
        result
    } catch (e: Exception) {
        UploadResult(false, null, "PDF conservé illisible", false)
    } finally {
        plain.delete()
    }
}
