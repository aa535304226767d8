package fr.jaldeza.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream

/**
 * A4 pages of text for the operational PDFs (route sheet, annex, checks): headings, wrapped
 * "label : value" lines, a signature and photos, with a new page whenever the current one is full.
 */
internal class PdfTextDocument(private val footer: String) {
    private val document = PdfDocument()
    private var page: PdfDocument.Page? = null
    private var pageCount = 0
    private var y = 0f
    private val body = Paint().apply { textSize = 10f; isAntiAlias = true }
    private val heading = Paint().apply { textSize = 13f; isFakeBoldText = true; isAntiAlias = true }
    private val stroke = Paint().apply { strokeWidth = 1.5f; style = Paint.Style.STROKE; isAntiAlias = true }

    private fun canvas() = (page ?: newPage()).canvas

    private fun newPage(): PdfDocument.Page {
        page?.let(::closePage)
        pageCount += 1
        return document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageCount).create()).also {
            page = it
            y = MARGIN
        }
    }

    private fun closePage(current: PdfDocument.Page) {
        current.canvas.drawText("$footer — page $pageCount", MARGIN, PAGE_HEIGHT - 20f, body)
        document.finishPage(current)
        page = null
    }

    private fun ensureRoom(height: Float) {
        if (page == null || y + height > PAGE_HEIGHT - 40f) newPage()
    }

    /** Widths come from the paint; where it measures nothing, an average glyph width is assumed. */
    private fun width(text: String, paint: Paint): Float =
        paint.measureText(text).takeIf { it > 0f || text.isEmpty() } ?: (text.length * paint.textSize * 0.5f)

    private fun wrap(text: String, paint: Paint): List<String> = text.split('\n').flatMap { paragraph ->
        val lines = mutableListOf<String>()
        var line = ""
        paragraph.split(' ').forEach { word ->
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (line.isNotEmpty() && width(candidate, paint) > PAGE_WIDTH - 2 * MARGIN) {
                lines += line
                line = word
            } else {
                line = candidate
            }
        }
        lines + line
    }

    fun heading(text: String) {
        ensureRoom(30f)
        y += 8f
        wrap(text, heading).forEach {
            ensureRoom(18f)
            canvas().drawText(it, MARGIN, y + 13f, heading)
            y += 18f
        }
    }

    fun text(text: String) {
        wrap(text, body).forEach {
            ensureRoom(14f)
            canvas().drawText(it, MARGIN, y + 10f, body)
            y += 14f
        }
    }

    /** Blank values print as a dash, so a field left empty reads as such on paper. */
    fun line(label: String, value: String?) = text("$label : ${value?.trim().orEmpty().ifBlank { "—" }}")

    fun signature(points: List<List<Pair<Float, Float>>>) {
        val all = points.flatten()
        if (all.isEmpty()) return
        val box = RectF(all.minOf { it.first }, all.minOf { it.second }, all.maxOf { it.first }, all.maxOf { it.second })
        val scale = minOf(200f / box.width().coerceAtLeast(1f), 80f / box.height().coerceAtLeast(1f))
        ensureRoom(90f)
        val canvas = canvas()
        points.forEach { strokePoints ->
            strokePoints.zipWithNext().forEach { (a, b) ->
                canvas.drawLine(
                    MARGIN + (a.first - box.left) * scale, y + (a.second - box.top) * scale,
                    MARGIN + (b.first - box.left) * scale, y + (b.second - box.top) * scale,
                    stroke,
                )
            }
        }
        y += 90f
    }

    fun image(bitmap: Bitmap) {
        val maxWidth = PAGE_WIDTH - 2 * MARGIN
        val scale = minOf(maxWidth / bitmap.width, 500f / bitmap.height, 1f)
        val height = bitmap.height * scale
        ensureRoom(height + 8f)
        canvas().drawBitmap(bitmap, null, Rect(MARGIN.toInt(), y.toInt(), (MARGIN + bitmap.width * scale).toInt(), (y + height).toInt()), null)
        y += height + 8f
    }

    /** Writes the document to file; null (and no file left behind) when that fails. */
    fun writeTo(file: File): File? = try {
        page?.let(::closePage)
        if (pageCount == 0) closePage(newPage())
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { document.writeTo(it) }
        file
    } catch (e: Exception) {
        file.delete()
        null
    } finally {
        document.close()
    }

    companion object {
        const val PAGE_WIDTH = 595
        const val PAGE_HEIGHT = 842
        const val MARGIN = 40f
    }
}

/** Where PDFs are built before being shared, sent or queued; nothing here is served to other apps. */
internal fun pdfWorkFile(context: Context, name: String): File =
    File(context.cacheDir, "pdf-work/$name").also { it.parentFile?.mkdirs() }

/** A name safe for a file: letters, digits, dashes and underscores only. */
internal fun pdfFileName(text: String): String =
    normalizedClinicalText(text).replace(Regex("[^a-z0-9]+"), "_").trim('_').ifBlank { "document" }

/**
 * Copies the PDF (plain or sealed) into the shared folder under fileName and offers it to other
 * apps through action; the caller may delete its own file afterwards.
 */
internal fun offerPdf(context: Context, pdf: File, fileName: String, action: String, chooserTitle: String) {
    val shared = sharedCacheFile(context, "pdf/$fileName")
    val bytes = readStoredFileBytes(pdf)
    try {
        shared.writeBytes(bytes)
    } finally {
        bytes.fill(0)
    }
    val uri = sharedFileUri(context, shared)
    val intent = Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    if (action == Intent.ACTION_SEND) {
        intent.setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
    } else {
        intent.setDataAndType(uri, "application/pdf")
    }
    val chooser = Intent.createChooser(intent, chooserTitle)
    if (context !is android.app.Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
}
