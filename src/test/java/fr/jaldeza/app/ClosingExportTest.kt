/*
 * Shows ExportScreen alone on a ComponentActivity with a signed bilan and checks two exits.
 * Viewing the PDF offers an ACTION_VIEW chooser whose file holds the bilan's fields and its
 * signature line. A send from a tablet not activated leaves nothing behind. outcome polls the
 * screen because the export runs on a worker thread.
 */
package fr.jaldeza.app

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClosingExportTest {
    /**
     * Property initialisers run for each test instance, so each test gets a new activity and
     * bilan.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val bilan = mutableStateOf(
        BilanData(nom = "Durand", prenom = "Paul", motif = "Douleur thoracique", fc = "112", destination = "CHU Nord")
            .withSignature(listOf(listOf(20f to 80f, 300f to 60f)))
    )
    /**
     * Collects whatever ExportScreen passes to its send callback; it must stay empty when the send
     * is refused.
     */
    private val sent = mutableListOf<String>()

    private fun showExport() {
        // The same captured generation goes to the save and to ExportScreen.
        val generation = draftWriteFence.capture()
        val save = UpdateBilanFromForm(generation, bilan, mutableStateOf(null), securePrefs(activity), activity)
        activity.setContent { ExportScreen(activity, bilan.value, save, {}, {}, { sent += it }, generation, {}) }
    }

    /** The export runs on a worker thread: waits until the screen shows its outcome. */
    private fun outcome(prefix: String): String {
        // 200 tries, 50 ms apart, give about ten seconds before failing with the screen's text.
        repeat(200) {
            activity.texts().firstOrNull { it.startsWith(prefix) }?.let { return it }
            Thread.sleep(50)
        }
        error("no \"$prefix…\" on screen: ${activity.texts()}")
    }

    @Test
    fun thePdfOfferedForViewingHoldsTheBilanAndItsSignature() {
        showExport()
        activity.click("VISUALISER LE PDF AVANT ENVOI")
        // Any outcome starting with "PDF " ends the wait; the chooser is checked next.
        outcome("PDF ")

        val chooser = shadowOf(activity).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        // single fails unless exactly one PDF was written.
        val offered = File(activity.cacheDir, "shared/pdf").listFiles()!!.single()
        val text = Loader.loadPDF(offered).use { PDFTextStripper().getText(it) }
        listOf("BILAN DE PRISE EN CHARGE", "DURAND Paul", "Motif : Douleur thoracique", "FC : 112",
            "Destination : CHU Nord", "SIGNATURE · signé le").forEach {
            assertTrue("« $it » absent du PDF :\n$text", it in text)
        }
    }

    @Test
    fun withoutAnActivatedTabletTheSendIsRefusedAndNothingLeaves() {
        showExport()
        activity.click("ENVOYER LE BILAN")

        assertEquals("Envoi impossible : tablette non activée", outcome("Envoi impossible"))
        assertTrue(sent.isEmpty())
        // A refused send queues nothing, records no history and leaves the bilan open.
        assertTrue(readPending(activity).isEmpty())
        assertTrue(bilanHistory(activity).isEmpty())
        assertFalse(bilan.value.bilanCloture)
    }
}
