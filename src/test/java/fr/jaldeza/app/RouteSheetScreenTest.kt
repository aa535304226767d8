/*
 * Fills in the route sheet of a saved active service in one activity, then reopens it in a second
 * activity to check that the entered times, the mission and the patient come back from storage. It
 * then prints the sheet and reads the text of the shared PDF. The share is found as the started
 * intent, whose inner ACTION_SEND carries the PDF's content URI. The last segment of that URI
 * locates the file under the cache's shared/pdf folder.
 */
package fr.jaldeza.app

import android.content.Intent
import android.net.Uri
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RouteSheetScreenTest {
    @Test
    fun filledSheetSurvivesARestartAndExportsItsDataAsPdf() {
        val first = ScreenTestHost(BilanData(), "feuille_route")
        val service = ActiveAmbuService(
            id = "service-1", equipage = "Paul MARTIN", vehicle = ServiceVehicle("ASSU 12", "AB-123-CD", "Type B"),
            startedAt = "17/12/2026 07:00",
        )
        // The service must be saved before the screen opens, because the sheet shows its vehicle,
        // as the ASSU 12 check below confirms.
        assertTrue(saveActiveAmbuService(first.activity, service))
        first.show { RouteSheetScreen(first.activity, first.bilan.value) {} }
        val ui = first.activity
        assertTrue(ui.hasText("ASSU 12"))
        ui.type("Début réel", "07:05")
        ui.type("Début de pause", "12:00")
        // A mission must exist before its file number, patient and drop-off time fields can be
        // typed into.
        ui.click("AJOUTER UNE MISSION")
        ui.type("N° dossier", "D-42")
        ui.type("Patient", "DUPONT Jean")
        ui.type("Heure dépose", "09:40")

        // A new activity reads the sheet back from the tablet, as after a restart.
        val second = ScreenTestHost(BilanData(), "feuille_route")
        second.show { RouteSheetScreen(second.activity, second.bilan.value) {} }
        val restored = second.activity
        // Each value is passed as the assertion message, so a failure names the missing text.
        listOf("07:05", "12:00", "D-42", "DUPONT Jean", "09:40", "MISSION 1").forEach { assertTrue(it, restored.hasText(it)) }

        restored.click("IMPRIMER / PARTAGER LA FEUILLE")
        var started: Intent? = null
        // The PDF appears only after real time has passed. The loop runs up to 100 rounds of a 100
        // ms sleep plus a looper idle, and stops looking once an activity has started.
        repeat(100) {
            if (started == null) {
                Thread.sleep(100)
                idle()
                started = shadowOf(restored).nextStartedActivity
            }
        }
        assertNotNull(started)
        // The started intent wraps the send intent under EXTRA_INTENT.
        val share = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val pdf = File(restored.cacheDir, "shared/pdf/${uri.lastPathSegment}")
        val text = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
        // The PDF must carry the vehicle, its registration, the mission and the actual start time
        // typed in the first activity.
        listOf("ASSU 12", "AB-123-CD", "D-42", "DUPONT Jean", "07:05").forEach { assertTrue(it, it in text) }
        assertTrue(restored.hasText("Feuille prête à être imprimée ou partagée."))
    }
}
