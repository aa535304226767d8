// Stand-in for the device's PDF writer (android.graphics.pdf.PdfDocument and its native Skia PDF backend) under
// Robolectric, which has none. Each page is drawn on a real Canvas over a Bitmap (real pixels in NATIVE graphics
// mode; blank in LEGACY mode), then Apache PDFBox writes it as a page-sized image. The text drawn on the canvas is
// kept as an invisible text layer over that image, so that the written PDF can be read back by text extraction.
package fr.jaldeza.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.FilterOutputStream
import java.io.OutputStream
import java.util.Collections
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject
    private lateinit var real: PdfDocument
    private val pages = ArrayList<PdfDocument.PageInfo>()
    private var current: PdfDocument.Page? = null
    private var canvas: PdfPageCanvas? = null
    private var pdf: PDDocument? = null
    private var closed = false
    // One font per document: PDFBox fonts are not shared safely between threads.
    private val font by lazy { PDType1Font(Standard14Fonts.FontName.HELVETICA) }
    private val encodableChars = HashMap<Char, Boolean>()

    // Same checks and messages as the device, whose app code may rely on them.
    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo?): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "Current page not finished!" }
        requireNotNull(info) { "page cannot be null" }
        val pageCanvas = PdfPageCanvas(info)
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            from(Canvas::class.java, pageCanvas),
            from(PdfDocument.PageInfo::class.java, info),
        )
        current = page
        canvas = pageCanvas
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page?) {
        check(!closed) { "document is closed!" }
        requireNotNull(page) { "page cannot be null" }
        check(page === current) { "invalid page" }
        val pageCanvas = canvas!!
        pages += page.info
        writePage(document(), pageCanvas)
        current = null
        canvas = null
        // Page.finish() releases and drops the canvas: a finished page has none, as on the device.
        ReflectionHelpers.callInstanceMethod<Any>(page, "finish")
        pageCanvas.bitmap.recycle()
    }

    @Implementation
    protected fun writeTo(out: OutputStream?) {
        check(!closed) { "document is closed!" }
        check(current == null) { "Current page not finished!" }
        requireNotNull(out) { "out cannot be null!" }
        // PDFBox closes the stream it saves to; the device leaves it open to its caller.
        document().save(object : FilterOutputStream(out) {
            override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
            override fun close() = flush()
        })
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = Collections.unmodifiableList(pages)

    @Implementation
    protected fun close() {
        check(current == null) { "Current page not finished!" }
        pdf?.close()
        pdf = null
        closed = true
        // The real constructor opened the close guard: a closed document must not be reported as leaked.
        ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField<Any>(real, "mCloseGuard"), "close")
    }

    private fun document(): PDDocument = pdf ?: PDDocument().also { pdf = it }

    private fun writePage(doc: PDDocument, pageCanvas: PdfPageCanvas) {
        val width = pageCanvas.info.pageWidth.toFloat()
        val height = pageCanvas.info.pageHeight.toFloat()
        val page = PDPage(PDRectangle(width, height))
        doc.addPage(page)
        val bitmap = pageCanvas.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
        PDPageContentStream(doc, page).use { content ->
            content.drawImage(LosslessFactory.createFromImage(doc, image), 0f, 0f, width, height)
            content.beginText()
            content.setRenderingMode(RenderingMode.NEITHER)
            for (run in pageCanvas.texts) {
                val text = run.text.map { if (encodable(it)) it else '?' }.joinToString("")
                val natural = font.getStringWidth(text) / 1000f * run.size
                if (run.size <= 0f || natural <= 0f) continue
                content.setFont(font, run.size)
                // Stretches Helvetica to the width the text really took, so extracted words keep their places.
                content.setHorizontalScaling(100f * run.width / natural)
                content.setTextMatrix(org.apache.pdfbox.util.Matrix.getTranslateInstance(run.x, height - run.y))
                content.showText(text)
            }
            content.endText()
        }
    }

    private fun encodable(c: Char): Boolean = encodableChars.getOrPut(c) {
        !c.isISOControl() && runCatching { font.encode(c.toString()) }.isSuccess
    }
}

/** One piece of text as drawn on a page, in page points (origin at the top left, y on the baseline). */
internal class PdfPageText(val text: String, val x: Float, val y: Float, val size: Float, val width: Float)

/**
 * The canvas of a page: a Bitmap at [SCALE] pixels per point, seen by the app as the device's PDF canvas (page size,
 * page-point matrix, clipped to and moved to the content rect), recording the text it draws.
 */
internal class PdfPageCanvas(
    val info: PdfDocument.PageInfo,
    val bitmap: Bitmap = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888),
) : Canvas(bitmap) {
    val texts = ArrayList<PdfPageText>()
    private var drawing = 0

    init {
        bitmap.eraseColor(Color.WHITE)
        super.setMatrix(Matrix().apply { setScale(SCALE.toFloat(), SCALE.toFloat()) })
        clipRect(info.contentRect)
        translate(info.contentRect.left.toFloat(), info.contentRect.top.toFloat())
    }

    override fun getWidth() = info.pageWidth

    override fun getHeight() = info.pageHeight

    override fun getMatrix(ctm: Matrix) {
        super.getMatrix(ctm)
        ctm.postScale(1f / SCALE, 1f / SCALE)
    }

    override fun setMatrix(matrix: Matrix?) {
        super.setMatrix(Matrix().apply { matrix?.let { set(it) }; postScale(SCALE.toFloat(), SCALE.toFloat()) })
    }

    override fun setBitmap(bitmap: Bitmap?): Unit = throw UnsupportedOperationException()

    override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) =
        keep(String(text, index, count), x, y, paint) { super.drawText(text, index, count, x, y, paint) }

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) =
        keep(text, x, y, paint) { super.drawText(text, x, y, paint) }

    override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
        keep(text.substring(start, end), x, y, paint) { super.drawText(text, start, end, x, y, paint) }

    override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
        keep(text.subSequence(start, end).toString(), x, y, paint) { super.drawText(text, start, end, x, y, paint) }

    override fun drawTextRun(
        text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int, x: Float, y: Float,
        isRtl: Boolean, paint: Paint,
    ) = keep(String(text, index, count), x, y, paint) {
        super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint)
    }

    override fun drawTextRun(
        text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int, x: Float, y: Float,
        isRtl: Boolean, paint: Paint,
    ) = keep(text.subSequence(start, end).toString(), x, y, paint) {
        super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint)
    }

    // Styled text reaches one drawText from another: only the outer call is kept.
    private fun keep(text: String, x: Float, y: Float, paint: Paint, draw: () -> Unit) {
        if (drawing == 0 && text.isNotBlank()) {
            val advance = paint.measureText(text)
            val left = when (paint.textAlign) {
                Paint.Align.CENTER -> x - advance / 2
                Paint.Align.RIGHT -> x - advance
                else -> x
            }
            val points = floatArrayOf(left, y, left + advance, y, left, y - paint.textSize)
            Matrix().also { getMatrix(it) }.mapPoints(points)
            val width = Math.hypot((points[2] - points[0]).toDouble(), (points[3] - points[1]).toDouble()).toFloat()
            val size = Math.hypot((points[4] - points[0]).toDouble(), (points[5] - points[1]).toDouble()).toFloat()
            texts += PdfPageText(text, points[0], points[1], size, width)
        }
        drawing++
        try {
            draw()
        } finally {
            drawing--
        }
    }

    private companion object {
        // 144 dpi: the page image stays legible when the PDF is viewed or read back by OCR.
        const val SCALE = 2
    }
}
