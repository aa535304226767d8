package fr.jaldeza.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import kotlin.concurrent.thread

// Pages are rendered so that their longest side is about 2400 px: the printed measurements stay
// readable for the pre-reading, which decodes at 2048 px at most.
private const val ECG_PAGE_LONGEST_SIDE = 2400f

private fun ecgPageFile(files: File, mission: String, documentId: String, number: Int): File =
    File(File(nativeEcgDirectory(files, mission), "pages"), "$documentId-p$number.jpg.amb")

/**
 * Imports a PDF chosen on the tablet: every page becomes a sealed ECG image of this mission, and
 * the original is kept sealed beside them so that it can be exported unchanged. Runs off the main
 * thread; nothing is left on disk when it throws.
 */
internal fun importEcgPdf(context: Context, uri: Uri, mission: String): List<PhotoItem> {
    val bytes = context.contentResolver.openInputStream(uri)?.use(::readEcgPdfLimited)
        ?: throw IOException("PDF ECG illisible.")
    try {
        return importEcgPdfBytes(context, bytes, mission, "ECG PDF")
    } finally {
        bytes.fill(0)
    }
}

private fun readEcgPdfLimited(input: InputStream): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val count = input.read(buffer)
        if (count < 0) break
        output.write(buffer, 0, count)
        if (output.size() > MAX_NATIVE_ECG_BYTES) throw IOException("PDF ECG trop volumineux (15 Mio maximum).")
    }
    return output.toByteArray()
}

internal fun importEcgPdfBytes(context: Context, bytes: ByteArray, mission: String, category: String): List<PhotoItem> {
    val sha256 = nativeEcgSha256(bytes)
    if (!validNativeEcgBytes(bytes, sha256)) throw IOException("Ce fichier n'est pas un PDF utilisable (15 Mio maximum).")
    val documentId = UUID.randomUUID().toString()
    val original = nativeEcgFile(context.filesDir, mission, documentId)
    val written = ArrayList<File>()
    try {
        writeEncryptedBytes(context, bytes, original)
        written += original
        val pages = renderEcgPdfPages(context, bytes)
        val dateTime = currentDateTime()
        return pages.mapIndexed { index, jpeg ->
            val page = ecgPageFile(context.filesDir, mission, documentId, index + 1)
            try {
                writeEncryptedBytes(context, jpeg, page)
            } finally {
                jpeg.fill(0)
            }
            written += page
            PhotoItem(category, page.absolutePath, dateTime, ecgOriginalPdf = EcgOriginalPdfPage(documentId, sha256, index + 1, pages.size))
        }
    } catch (e: Exception) {
        written.forEach(File::delete)
        throw e
    }
}

/** JPEG of every page, drawn on white: the PDF engine paints no background of its own. */
private fun renderEcgPdfPages(context: Context, bytes: ByteArray): List<ByteArray> {
    // PdfRenderer needs a seekable descriptor, so the PDF goes through a private file for the
    // time of the rendering.
    val temporary = File(context.cacheDir, "ecg-render-${UUID.randomUUID()}.pdf")
    try {
        temporary.writeBytes(bytes)
        val renderer = try {
            PdfRenderer(ParcelFileDescriptor.open(temporary, ParcelFileDescriptor.MODE_READ_ONLY))
        } catch (e: Exception) {
            throw IOException("PDF ECG illisible ou protégé.", e)
        }
        return renderer.use {
            if (it.pageCount !in 1..MAX_NATIVE_ECG_PAGES) throw IOException("PDF ECG de 1 à $MAX_NATIVE_ECG_PAGES pages uniquement.")
            (0 until it.pageCount).map { index ->
                it.openPage(index).use { page ->
                    val scale = ECG_PAGE_LONGEST_SIDE / maxOf(page.width, page.height)
                    val bitmap = Bitmap.createBitmap(
                        maxOf(1, (page.width * scale).toInt()),
                        maxOf(1, (page.height * scale).toInt()),
                        Bitmap.Config.ARGB_8888,
                    )
                    try {
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        ByteArrayOutputStream().also { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out) }.toByteArray()
                    } finally {
                        bitmap.recycle()
                    }
                }
            }
        }
    } finally {
        temporary.delete()
    }
}

/**
 * Removes what an import wrote but the bilan did not take: the pages and their originals. Only
 * files of that import are named here, so receipts and pages already in the bilan stay.
 */
internal fun discardPendingEcg(context: Context, mission: String, pages: List<PhotoItem>) {
    pages.forEach { page ->
        runCatching { File(page.path).delete() }
        val original = page.ecgOriginalPdf ?: return@forEach
        runCatching { nativeEcgFile(context.filesDir, mission, original.documentId).delete() }
    }
}

/** The original PDF, opened and checked against the hash recorded at import; throws otherwise. */
internal fun readVerifiedNativeEcg(context: Context, mission: String, page: EcgOriginalPdfPage): ByteArray {
    bindStoredFileKey(context)
    val bytes = readStoredFileBytes(nativeEcgFile(context.filesDir, mission, page.documentId))
    if (!validNativeEcgBytes(bytes, page.sha256)) {
        bytes.fill(0)
        throw IOException("PDF original ECG altéré ou illisible.")
    }
    return bytes
}

/**
 * "RELEVER LES ECG": imports the reports the PC-ECG500 sent under this bilan's reception code. A
 * report already in the bilan (same hash) is only matched, so its receipt can go; the others are
 * imported like a chosen PDF. The result is applied on the main thread by ReceivedEcgImportFinish.
 */
internal fun importReceivedEcgReports(
    context: Context,
    fence: AsyncResultFence,
    ecgImportInProgress: MutableState<Boolean>,
    currentEcgBilan: State<BilanData>,
    commitEcgPages: State<(EcgImportScope, List<PhotoItem>) -> Boolean>,
) {
    val bilan = currentEcgBilan.value
    val mission = bilan.missionTrackingId
    val receptionId = bilan.ecgReceptionId
    if (mission.isBlank() || receptionId.isBlank() || bilan.bilanCloture) {
        Toast.makeText(context, "Ouvrez le bilan du patient et préparez la réception ECG.", Toast.LENGTH_LONG).show()
        return
    }
    val generation = draftWriteFence.capture()
    val scope = EcgImportScope(mission, nativeEcgOwnerKey(bilan), generation)
    val known = completeNativeEcgPdfs(bilan.photos)
    val token = fence.start(mission)
    ecgImportInProgress.value = true
    val appContext = context.applicationContext
    thread(name = "ecg-received-import") {
        val imported = ArrayList<PhotoItem>()
        val received = ArrayList<Pair<File, EcgOriginalPdfPage>>()
        val errors = ArrayList<String>()
        val reports = receivedEcgReports(appContext, receptionId)
        if (reports.isEmpty()) errors += "Aucun ECG reçu pour ce bilan. Sur le PC-ECG500 : Export → FTP → PDF."
        for (report in reports) {
            try {
                if (report.length() > MAX_NATIVE_ECG_BYTES) throw IOException("PDF ECG trop volumineux (15 Mio maximum).")
                val bytes = report.readBytes()
                try {
                    val sha256 = nativeEcgSha256(bytes)
                    val firstPages = known + imported.mapNotNull { it.ecgOriginalPdf?.takeIf { page -> page.number == 1 } }
                    val existing = firstPages.firstOrNull { it.sha256 == sha256 }
                    if (existing != null) {
                        received += report to existing
                    } else {
                        val pages = importEcgPdfBytes(appContext, bytes, mission, "ECG PC-ECG500")
                        imported += pages
                        received += report to checkNotNull(pages.first().ecgOriginalPdf)
                    }
                } finally {
                    bytes.fill(0)
                }
            } catch (e: Exception) {
                errors += "${report.name} : ${e.message ?: "PDF ECG illisible."}"
            }
        }
        updateUi(context, ReceivedEcgImportFinish(
            fence, token, mission, receptionId, generation, scope, context,
            imported, received, reports, errors, ecgImportInProgress, currentEcgBilan, commitEcgPages,
        ))
    }
}
