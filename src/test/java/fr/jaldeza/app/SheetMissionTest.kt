/*
 * Exercises the route sheet's mission list, its camera documents, the recovery of an earlier local
 * sheet, and the start and end of a service in the main activity. The sheet tests save an active
 * service when they need one, open RouteSheetScreen through ScreenTestHost and drive it by its
 * visible labels. After each step they check what loadRouteSheet reads back from storage. The
 * camera tests pick the capture intent out of the starts queued for a result, write a JPEG where
 * its output URI points and deliver the result by hand.
 */
package fr.jaldeza.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SheetMissionTest {
    /**
     * Every service built here has the same vehicle, so the mission snapshot and the recovery
     * summary can be checked against ASSU 12 whatever the service id.
     */
    private fun service(id: String, crew: String) = ActiveAmbuService(
        id = id, equipage = crew, vehicle = ServiceVehicle("ASSU 12", "AB-123-CD", "Type B"), startedAt = "17/12/2026 07:00",
    )

    /** The route sheet as the router shows it ("feuille_route"), for the saved active service. */
    private fun openSheet(): ScreenTestHost {
        // Each call builds a new host and so a new activity. A second call therefore shows only
        // what the sheet reads from storage.
        val host = ScreenTestHost(BilanData(), "feuille_route")
        return host.show { RouteSheetScreen(host.activity, host.bilan.value) {} }
    }

    /**
     * Polls up to 100 times, each time with a 100 ms real sleep and then a looper idle, until the
     * activity records a started activity. checkNotNull fails the test after about ten seconds
     * without one.
     */
    private fun Activity.startedActivity(): Intent {
        var started: Intent? = null
        repeat(100) {
            if (started == null) {
                Thread.sleep(100)
                idle()
                started = shadowOf(this).nextStartedActivity
            }
        }
        return checkNotNull(started)
    }

    @Before
    fun freshFileProviderRoots() = forgetFileProviderRoots()

    // The permission request is queued with the activities started for a result.
    private fun Activity.cameraRequest() =
        generateSequence { shadowOf(this).nextStartedActivityForResult }.first { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }

    @Test
    fun missionIsAddedEditedAndDeletedOnlyOnceConfirmed() {
        // Saved on the application context before the screen opens, so the new mission records the
        // service's vehicle in serviceVehicleSnapshot.
        assertTrue(saveActiveAmbuService(RuntimeEnvironment.getApplication(), service("service-1", "Paul MARTIN")))
        val ui = openSheet().activity
        ui.click("AJOUTER UNE MISSION")
        ui.type("N° dossier", "D-7")
        ui.type("Patient", "MOREAU Luc")
        ui.type("Heure appel", "08:15")
        // Read from storage right after typing with no save button pressed, so each edit must
        // already be persisted.
        val saved = loadRouteSheet(ui)!!.missions.single()
        assertEquals(listOf("D-7", "MOREAU Luc", "08:15", "ASSU 12"), listOf(saved.numeroDossier, saved.patient, saved.heureAppel, saved.serviceVehicleSnapshot))
        // The tablet is not activated, so it holds no Bureau entitlement: no annex, no sending to the Bureau.
        assertFalse(ui.hasText("Annexe"))
        assertFalse(ui.hasText("ENVOYER AU BUREAU"))

        // The first Supprimer only asks for confirmation, and Annuler must leave the mission
        // stored. Because click matches case-sensitively, the upper-case SUPPRIMER reaches the
        // dialog's confirm button and not the row's button.
        ui.click("Supprimer")
        assertTrue(ui.hasText("D-7 MOREAU Luc et ses documents seront retirés de la feuille de route."))
        ui.click("Annuler")
        assertEquals(1, loadRouteSheet(ui)!!.missions.size)
        ui.click("Supprimer")
        ui.click("SUPPRIMER")
        assertTrue(ui.hasText("Mission supprimée de la feuille de route."))
        assertTrue(ui.hasText("MISSIONS — 0"))
        assertTrue(loadRouteSheet(ui)!!.missions.isEmpty())
    }

    @Test
    fun cameraDocumentIsSealedOnItsMissionPreviewedAndErased() {
        // No active service is saved in this test, yet a mission can still be added and receive
        // documents.
        val ui = openSheet().activity
        ui.click("AJOUTER UNE MISSION")
        // Camera refused, then a shot cancelled: nothing is attached.
        ui.click("Déposer caméra")
        val asked = shadowOf(ui).lastRequestedPermission
        // The request is answered by hand, with PERMISSION_DENIED for its own request code and
        // permissions, so the refusal message can be checked.
        ui.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(ui.hasText("Autorisation de l'appareil photo refusée."))
        // Granted only after the refusal. The next capture is answered RESULT_CANCELED to cover
        // the no-photo message.
        shadowOf(ui.application).grantPermissions(Manifest.permission.CAMERA)
        ui.click("Déposer caméra")
        shadowOf(ui).receiveResult(ui.cameraRequest().intent, Activity.RESULT_CANCELED, Intent())
        idle()
        assertTrue(ui.hasText("Aucune photo prise."))

        ui.click("Déposer caméra")
        val request = ui.cameraRequest()
        val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // This capture's output file lives under the cache's shared/capture folder and is named by
        // the URI's last segment.
        val shot = File(ui.cacheDir, "shared/capture/${output.lastPathSegment}")
        val jpeg = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        shot.outputStream().use { jpeg.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(ui).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        idle()
        assertTrue(ui.hasText("Document ajouté à la mission."))
        assertTrue(ui.hasText("DOCUMENTS DU PATIENT — 1"))
        val document = loadRouteSheet(ui)!!.missions.single().documentsPatient!!.single()
        assertFalse("la photo en clair est effacée", shot.exists())
        // The plain shot is gone, and the document file on disk starts with the AMB1 header
        // instead.
        assertEquals("AMB1", String(File(document.path).readBytes(), 0, 4))

        // The preview is titled with the document's own dateTime. The absence of the
        // unreadable-document message shows that the stored file could be read back.
        ui.click("Voir")
        assertTrue(ui.hasText("Document du ${document.dateTime}"))
        assertFalse(ui.hasText("Document illisible."))
        ui.click("Fermer")
        // Effacer must both drop the document from the stored mission and delete its file from
        // disk.
        ui.click("Effacer")
        assertTrue(ui.hasText("Document retiré de cette mission."))
        assertTrue(loadRouteSheet(ui)!!.missions.single().documentsPatient.orEmpty().isEmpty())
        assertFalse(File(document.path).exists())
    }

    @Test
    fun sheetOfAnEarlierServiceIsRecoveredAndPreviewed() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(saveActiveAmbuService(app, service("service-1", "Paul MARTIN")))
        // This is the only sheet so far, so the recovery below finds nothing else to offer.
        val earlier = openSheet().activity
        earlier.click("AJOUTER UNE MISSION")
        earlier.type("Patient", "LEROY Ana")
        earlier.click("RÉCUPÉRER UNE FEUILLE LOCALE")
        assertTrue(earlier.hasText("Aucune autre feuille locale à récupérer."))

        // A new service opens a fresh sheet; the earlier one is archived on the tablet.
        assertTrue(saveActiveAmbuService(app, service("service-2", "Eva BLANC")))
        val ui = openSheet().activity
        assertTrue(ui.hasText("MISSIONS — 0"))
        ui.click("RÉCUPÉRER UNE FEUILLE LOCALE")
        // Only the suffix is matched, because the text starts with details that the test does not
        // fix. The suffix gives the vehicle and the count of one mission.
        assertTrue(ui.texts().any { it.endsWith("— ASSU 12 — 1 mission(s). La feuille actuelle est archivée et la feuille récupérée devra être signée de nouveau.") })
        ui.click("RÉCUPÉRER")
        assertTrue(ui.hasText("Feuille locale récupérée : 1 mission(s)."))
        assertTrue(ui.hasText("LEROY Ana"))
        val restored = loadRouteSheet(ui)!!
        // The recovered mission now sits on the current sheet, whose serviceId is the new
        // service's id and not the earlier one.
        assertEquals("service-2" to "LEROY Ana", restored.serviceId to restored.missions.single().patient)

        ui.click("VISUALISER LA FEUILLE ACTUELLE")
        // The VIEW intent is wrapped inside the started intent. The last segment of its data URI
        // names the PDF under shared/pdf.
        val view = ui.startedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        val pdf = File(ui.cacheDir, "shared/pdf/${view.data!!.lastPathSegment}")
        assertNotNull(pdf.takeIf(File::isFile))
        assertTrue("LEROY Ana" in Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) })
    }

    @Test
    fun serviceSetUpFromTheStartPromptIsEndedOnlyOnceConfirmedIntoTheHistory() {
        // Started before the try and stopped in finally, so a failed assertion does not leave the
        // server running.
        val server = JaldezaServerStandIn().start()
        try {
            server.useFromThisJvm()
            // The full MainActivity is built here, so the start prompt and navigation are the
            // app's own and not a hosted screen.
            val ui = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            ui.click("CONFIGURER LE SERVICE")
            ui.type("Véhicule", "ASSU 7")
            ui.type("Immatriculation", "CD-456-EF")
            ui.type("Nom équipier 1", "MARTIN")
            ui.type("Nom équipier 2", "BLANC")
            ui.type("Secteur", "Nord")
            ui.click("DÉMARRER LE SERVICE")
            assertTrue(ui.hasText("Service démarré."))
            val started = loadActiveAmbuService(ui)!!
            // The crew field joins the two names typed for the crew members with " / ".
            assertEquals(listOf("ASSU 7", "CD-456-EF", "MARTIN / BLANC", "Nord"), listOf(started.vehicle.libelle, started.vehicle.immatriculation, started.equipage, started.secteur))

            ui.click("J'AI TERMINÉ MON SERVICE")
            ui.click("ANNULER")
            // ANNULER must leave the saved service exactly as it was. Only TERMINER clears it and
            // adds it to the history.
            assertEquals(started, loadActiveAmbuService(ui))
            ui.click("J'AI TERMINÉ MON SERVICE")
            ui.click("TERMINER")
            assertTrue(ui.hasText("Service terminé."))
            assertEquals(null, loadActiveAmbuService(ui))
            ui.click("HISTORIQUE DES SERVICES")
            assertTrue(ui.hasText("1 service(s) terminé(s)."))
            assertTrue(ui.hasText("Secteur : Nord"))
            assertTrue(ui.texts().any { it.startsWith("Véhicule : ASSU 7") && it.endsWith("CD-456-EF") })
        } finally {
            server.stop()
        }
    }
}
