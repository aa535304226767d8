/*
 * Imports a generated two-page ECG PDF through the document picker of the photos screen, then
 * exports the stored original. Each page becomes its own photo linked to one original document
 * with its page number and page count. The export is checked to write back the exact same bytes.
 * Picker results are fed through Robolectric's activity shadow, and waitUntil polls for each
 * effect instead of asserting right after the click.
 */
package fr.jaldeza.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import java.io.ByteArrayOutputStream
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EcgPdfImportTest {
    @Test
    fun twoPagePdfImportsAsTwoPagesAndItsOriginalExportsUnchanged() {
        val bilan = mutableStateOf(BilanData(missionTrackingId = "M-ECG", nom = "DURAND", prenom = "Paul"))
        val (activity, ui) = openPhotosScreen(bilan)
        val pdf = File(activity.cacheDir, "ecg-12d.pdf").apply { writeBytes(twoPageEcgPdf()) }

        ui.click("📥 IMPORTER UN PDF ECG")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // A file Uri to the cache copy is returned as the picked document.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        ui.waitUntil { bilan.value.photos.size == 2 }

        val pages = bilan.value.photos.map { checkNotNull(it.ecgOriginalPdf) }
        assertEquals(listOf(1, 2), pages.map { it.number })
        assertEquals(setOf(2), pages.map { it.count }.toSet())
        // All pages share one documentId, so export can rebuild the original from either page.
        assertEquals(1, pages.map { it.documentId }.distinct().size)

        ui.click("Exporter le PDF original 1 · 2 p.")
        val create = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        // The target starts with three unrelated bytes, so equal length and equal bytes show that
        // the export replaced its content.
        val exported = File(activity.cacheDir, "export.pdf").apply { writeBytes(byteArrayOf(9, 9, 9)) }
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(exported)))
        ui.waitUntil { exported.length() == pdf.length() }
        assertArrayEquals(pdf.readBytes(), exported.readBytes())
    }

    /**
     * Builds landscape A4 pages (height and width swapped). Each page draws 40 segments spaced 18
     * pt apart and spikes to y = 380 where step % 8 equals index × 4: page 0 at steps 8, 16, 24,
     * 32, 40 and page 1 at 4, 12, 20, 28, 36, so the two pages differ.
     */
    private fun twoPageEcgPdf(): ByteArray = PDDocument().use { document ->
        repeat(2) { index ->
            val page = PDPage(PDRectangle(PDRectangle.A4.height, PDRectangle.A4.width))
            document.addPage(page)
            PDPageContentStream(document, page).use { trace ->
                trace.moveTo(40f, 300f)
                (1..40).forEach { step -> trace.lineTo(40f + step * 18f, if (step % 8 == index * 4) 380f else 300f) }
                trace.stroke()
            }
        }
        ByteArrayOutputStream().also(document::save).toByteArray()
    }
}
