// Stand-in for the device's PDF reader (android.graphics.pdf.PdfRenderer and its Page, backed by pdfium) under
// Robolectric, which has none: the PDF is read from the ParcelFileDescriptor and its pages are rendered by Apache
// PDFBox into the Bitmap the app gives, with the device's transform, clip, checks and messages. Works in both
// graphics modes (it only reads and writes the bitmap's pixels).
package fr.jaldeza.app

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.rendering.RenderDestination
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/**
 * Renders pages of a PDF read fully from the descriptor through PDFBox, with no record of which
 * page is open: the platform PdfRenderer allows one open page at a time and throws
 * IllegalStateException from openPage and from close while a page is still open, whereas this stub
 * checks neither, so several pages may be open at once and the renderer can be closed under them.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    private var input: ParcelFileDescriptor? = null
    private var document: PDDocument? = null
    private lateinit var renderer: PDFRenderer

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor?) = open(input, null)

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor?, params: LoadParams?) =
        open(input, requireNotNull(params) { "Load params cannot be null" }.password)

    private fun open(input: ParcelFileDescriptor?, password: String?) {
        requireNotNull(input) { "File descriptor cannot be null!" }
        val bytes = readAll(input.fileDescriptor)
        val doc = try {
            Loader.loadPDF(bytes, password.orEmpty())
        } catch (e: InvalidPasswordException) {
            throw SecurityException("Password required to access document")
        } catch (e: IOException) {
            throw IOException("Unable to load the document!", e)
        }
        document = doc
        renderer = PDFRenderer(doc)
        this.input = input
    }

    // Reads at absolute offsets, leaving the descriptor (owned by the renderer until close) where it was.
    private fun readAll(fd: FileDescriptor): ByteArray {
        val channel = FileInputStream(fd).channel
        val size = try {
            channel.size()
        } catch (e: IOException) {
            throw IllegalArgumentException("File descriptor not seekable")
        }
        val buffer = ByteBuffer.allocate(size.toInt())
        while (buffer.hasRemaining() && channel.read(buffer, buffer.position().toLong()) > 0) Unit
        return buffer.array()
    }

    internal fun openDocument(): PDDocument = checkNotNull(document) { "Document already closed" }

    internal fun pdfRenderer(): PDFRenderer = renderer.also { openDocument() }

    @Implementation
    protected fun getPageCount(): Int = openDocument().numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until openDocument().numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            from(PdfRenderer::class.java, real),
            from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() {
        openDocument().close()
        document = null
        runCatching { input?.close() }
        input = null
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = -1
    private var width = 0
    private var height = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
        // In points, turned as the page is shown, as pdfium gives them.
        val page = owner.openDocument().getPage(index)
        val turned = page.rotation % 180 != 0
        width = (if (turned) page.cropBox.height else page.cropBox.width).toInt()
        height = (if (turned) page.cropBox.width else page.cropBox.height).toInt()
    }

    @Implementation
    protected fun getIndex() = index

    @Implementation
    protected fun getWidth() = width

    @Implementation
    protected fun getHeight() = height

    @Implementation
    protected fun render(bitmap: Bitmap?, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        checkOpen()
        requireNotNull(bitmap) { "Destination bitmap cannot be null" }
        require(bitmap.config == Bitmap.Config.ARGB_8888) { "Unsupported pixel format" }
        require(transform == null || transform.isAffine) { "Transform not affine" }
        val print = renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT
        require(print || renderMode == PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY) { "Unsupported render mode" }
        val clip = destClip ?: Rect(0, 0, bitmap.width, bitmap.height)
        require(clip.left >= 0 && clip.top >= 0 && clip.right <= bitmap.width && clip.bottom <= bitmap.height) {
            "destClip not in bounds"
        }
        // Without a transform the device stretches the page over the clip.
        val matrix = transform ?: Matrix().apply {
            setScale(clip.width().toFloat() / width, clip.height().toFloat() / height)
            postTranslate(clip.left.toFloat(), clip.top.toFloat())
        }
        val v = FloatArray(9).also { matrix.getValues(it) }
        val layer = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
        layer.createGraphics().apply {
            background = Color(0, 0, 0, 0)
            clipRect(clip.left, clip.top, clip.width(), clip.height())
            transform(AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]))
            val destination = if (print) RenderDestination.PRINT else RenderDestination.VIEW
            owner.pdfRenderer().renderPageToGraphics(index, this, 1f, 1f, destination)
            dispose()
        }
        // Like pdfium, the page paints no background of its own: it is drawn over what the bitmap already holds.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val target = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
        target.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
        target.createGraphics().apply { drawImage(layer, 0, 0, null); dispose() }
        target.getRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
        bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }

    @Implementation
    protected fun close() {
        checkOpen()
        index = -1
    }

    private fun checkOpen() {
        owner.openDocument()
        check(index != -1) { "Page already closed" }
    }
}
