package fr.jaldeza.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// A4 in PDF points.
private const val PAGE_WIDTH = 595
private const val PAGE_HEIGHT = 842
private const val MARGIN = 40f
private const val TEXT_WIDTH = PAGE_WIDTH - 2 * MARGIN

/** Cuts text into lines that fit the page width, breaking words only when one alone is too long. */
private fun wrapPdfText(text: String, paint: Paint): List<String> = text.split('\n').flatMap { paragraph ->
    val lines = mutableListOf<String>()
    var line = ""
    paragraph.split(' ').filter { it.isNotEmpty() }.forEach { word ->
        val joined = if (line.isEmpty()) word else "$line $word"
        if (paint.measureText(joined) <= TEXT_WIDTH) {
            line = joined
        } else {
            if (line.isNotEmpty()) lines += line
            var rest = word
            while (paint.measureText(rest) > TEXT_WIDTH) {
                val fits = paint.breakText(rest, true, TEXT_WIDTH, null).coerceAtLeast(1)
                lines += rest.take(fits)
                rest = rest.drop(fits)
            }
            line = rest
        }
    }
    lines + line
}

/** Fills pages from top to bottom; a new page starts when the next item would cross the bottom margin. */
private class BilanPdfPages(private val document: PdfDocument) {
    private var page: PdfDocument.Page? = null
    private var number = 0
    var y = 0f
        private set

    fun reserve(height: Float): Canvas {
        page?.let { if (y + height <= PAGE_HEIGHT - MARGIN) return it.canvas }
        page?.let(document::finishPage)
        number += 1
        val next = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, number).create())
        page = next
        y = MARGIN
        return next.canvas
    }

    fun text(value: String, paint: Paint) = wrapPdfText(value, paint).forEach { line ->
        val height = paint.textSize * 1.4f
        val canvas = reserve(height)
        y += height
        canvas.drawText(line, MARGIN, y - paint.textSize * 0.3f, paint)
    }

    fun skip(height: Float) {
        y += height
    }

    fun finish() {
        page?.let(document::finishPage)
        page = null
    }
}

private fun drawSignature(pages: BilanPdfPages, signature: BilanSignature) {
    val width = 240f
    val height = 100f
    val canvas = pages.reserve(height + 8f)
    val top = pages.y + 4f
    val pen = Paint().apply { color = Color.BLACK; strokeWidth = 1.5f; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; isAntiAlias = true }
    canvas.drawRect(MARGIN, top, MARGIN + width, top + height, Paint(pen).apply { strokeWidth = 0.5f; color = Color.GRAY })
    signature.strokes.forEach { stroke ->
        val points = stroke.map { (x, y) -> MARGIN + x * width to top + y * height }
        points.zipWithNext().ifEmpty { points.map { it to it } }.forEach { (a, b) ->
            canvas.drawLine(a.first, a.second, b.first, b.second, pen)
        }
    }
    pages.skip(height + 8f)
}

/**
 * The biology results read from the bilan's documents. Only a bilan holding such results calls the
 * reader; should the reader fail, the PDF says so and still carries everything else.
 */
private fun biologyPdfBlock(bilan: BilanData): SynthesisBlock? {
    val hasBiology = bilan.medicalDocuments.orEmpty().any { record ->
        record.items.any { it.category == MedicalDocumentCategory.BIOLOGY }
    }
    if (!hasBiology) return null
    val text = runCatching { biologyDocumentPdfText(bilan) }
        .getOrElse { "Résultats non repris : lecture impossible, voir les documents joints." }
    return text.takeIf { it.isNotBlank() }?.let { SynthesisBlock("Biologie (documents)", listOf(it)) }
}

/**
 * Writes the bilan as a PDF: its synthesis, the biology read from documents, the validated mission
 * report when there is one, and the signature. The file lives in the cache and replaces the last
 * export, since it is only handed to a viewer, a share or a send.
 */
fun writeBilanPdf(context: Context, bilan: BilanData, missionReport: String? = null): File {
    val dir = File(context.cacheDir, "bilan_export").apply { mkdirs() }
    dir.listFiles()?.forEach { it.delete() }
    val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.FRANCE).format(Date())
    val file = File(dir, "Bilan_${bilanPatientLabel(bilan).replace(Regex("[^A-Za-z0-9]+"), "_")}_$stamp.pdf")
    val body = Paint().apply { color = Color.BLACK; textSize = 10f; isAntiAlias = true }
    val heading = Paint(body).apply { textSize = 12f; typeface = Typeface.DEFAULT_BOLD }
    val title = Paint(heading).apply { textSize = 16f }
    val document = PdfDocument()
    try {
        val pages = BilanPdfPages(document)
        pages.text("BILAN DE PRISE EN CHARGE", title)
        pages.text("${bilanPatientLabel(bilan)} · édité le ${currentDateTime()}", body)
        val blocks = bilanSynthesisBlocks(bilan) + listOfNotNull(
            biologyPdfBlock(bilan),
            missionReport?.takeIf { it.isNotBlank() }?.let { SynthesisBlock("Compte rendu de mission", listOf(it)) },
        )
        blocks.forEach { block ->
            pages.skip(6f)
            pages.text(block.title.uppercase(), heading)
            block.lines.forEach { pages.text(it, body) }
        }
        pages.skip(6f)
        val signature = bilanSignature(bilan)
        pages.text(signature?.let { "SIGNATURE · signé le ${it.signedAt}" } ?: "BILAN NON SIGNÉ", heading)
        signature?.let { drawSignature(pages, it) }
        pages.finish()
        file.outputStream().use { document.writeTo(it) }
    } catch (e: Exception) {
        file.delete()
        throw e
    } finally {
        // After a failure a page may still be open, which makes close() throw over the real error.
        runCatching { document.close() }
    }
    return file
}
