/*
 * Resumes a saved draft in MainActivity and exercises the PLE synthesis panel, the synthesis and
 * signature screens, the mission report and the PDF shared from export. Results are read back
 * through loadLocalDraft, missionReportState and bilanSignature, and through the PDF's text as
 * extracted by PDFBox. startApp clears FileProvider's cached roots and writes the draft before the
 * activity is built. layOut measures and places screens opened after the start dialog, and drawOn
 * draws one stroke with raw touch events. Sharing the PDF sets bilanCloture, and the tests then
 * expect later edits to leave the stored draft unchanged.
 */
package fr.jaldeza.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** PLE synthesis, synthesis, signature, manual mission report and the shared PDF, from MainActivity's home. */
@RunWith(RobolectricTestRunner::class)
class BilanSynthesisReportTest {
    /**
     * A new server is started for each test instance and stopped after each test.
     */
    private val server = JaldezaServerStandIn().start().also { it.useFromThisJvm() }
    /**
     * A draft with mission number M-31, so the synthesis can be dispatched; its name, motif and FC
     * are looked for on the synthesis screen.
     */
    private val patient = BilanData(nom = "Durand", prenom = "Paul", missionTrackingId = "M-31", motif = "Malaise", fc = "88")

    @After
    fun stopServer() = server.stop()

    private fun startApp(draft: BilanData): Activity {
        // Cleared before every start so that the PDF shared in this test is offered from this
        // test's own data folder.
        forgetFileProviderRoots()
        check(saveLocalDraft(RuntimeEnvironment.getApplication(), draft, draftWriteFence.capture()))
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app.click("REPRENDRE LE BILAN")
        app.click("PLUS TARD")
        return app
    }

    @Test
    fun thePletSynthesisPanelPastesTheClipboardAndWritesNothingItCannotClassify() {
        val app = startApp(patient.copy(allergies = "Iode"))
        app.click("PLE")
        // The PLE tab row is built only when the screen is measured, so the Synthèse tab exists
        // only after layOut.
        app.layOut()
        app.click("Synthèse")
        // The first paste runs with an empty clipboard and must only report that.
        app.click("Coller")
        assertTrue(app.hasText("Le presse-papiers ne contient pas de texte."))
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("synthèse", "Bonjour, à demain"))
        app.click("Coller")
        assertTrue(app.hasText("Bonjour, à demain"))
        // Text with no heading and no clinical sentence goes to no PLET field.
        app.click("Ajouter dans PLET")
        assertTrue(app.hasText("Aucune information n’a pu être classée."))
        // Nothing was classified, so the stored draft still equals the one written at start,
        // allergies included.
        assertEquals(patient.copy(allergies = "Iode"), loadLocalDraft(app))
        app.click("Effacer")
        assertFalse(app.hasText("Bonjour, à demain"))
        // Once the text is cleared, there is nothing left to add and the button is disabled again.
        assertFalse(app.enabled("Ajouter dans PLET"))
    }

    @Test
    fun withoutMissionNumberTheSynthesisCannotBeDispatched() {
        // With a blank mission number, both paste and add stay disabled.
        val app = startApp(patient.copy(missionTrackingId = ""))
        app.click("PLE")
        app.layOut()
        app.click("Synthèse")
        assertFalse(app.enabled("Coller"))
        assertFalse(app.enabled("Ajouter dans PLET"))
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp") // the pad within the window, where a finger can reach it
    fun synthesisShowsTheBilanAndASignatureDrawnOnThePadIsKept() {
        val app = startApp(patient)
        app.click("Synthèse")
        // The failure message lists everything on screen to show what was rendered instead.
        listOf("DURAND Paul", "Nom : Durand", "Motif : Malaise", "FC : 88", "Bilan non signé.").forEach {
            assertTrue("« $it » absent : ${app.texts()}", app.hasText(it))
        }
        app.click("SIGNATURE")
        app.drawOn("Zone de signature")
        // drawOn sends one down–move–up gesture, so exactly one stroke is expected; the test asks
        // only for more than two points in it.
        val strokes = bilanSignature(loadLocalDraft(app)!!)!!.strokes
        assertTrue(strokes.single().size > 2)

        app.click("RETOUR À LA SYNTHÈSE")
        assertTrue(app.texts().any { it.startsWith("Signé le ") })
        app.click("SIGNATURE")
        app.click("EFFACER LA SIGNATURE")
        // Erasing removes the signature from the saved draft, not only from the screen.
        assertEquals(null, bilanSignature(loadLocalDraft(app)!!))
    }

    @Test
    fun aValidatedMissionReportGoesIntoTheSharedPdfAndTheBilanIsClosed() {
        val app = startApp(patient)
        app.click("Compte rendu")
        app.click("CRÉER UN COMPTE RENDU VIDE")
        // A blank report is kept as a draft outside the PDF, and it cannot be validated until it
        // has text.
        assertTrue(app.hasText("Brouillon enregistré — exclu du PDF tant qu'il n'est pas validé."))
        assertFalse(app.enabled("VALIDER LE COMPTE RENDU POUR LE PDF"))
        app.type("Texte libre du compte rendu", "Malaise au domicile, transport au CHU Nord.")
        app.click("VALIDER LE COMPTE RENDU POUR LE PDF")
        assertTrue(app.texts().any { it.startsWith("Validé le ") })
        assertEquals("Malaise au domicile, transport au CHU Nord.", missionReportState(loadLocalDraft(app)!!)!!.text)

        app.click("RETOUR À LA RELECTURE DU BILAN")
        app.click("EXPORT ET ENVOI")
        app.click("PARTAGER LE PDF")
        // Sharing runs off the main thread, so the test waits for the outcome message.
        app.waitFor("PDF partagé.")
        // The activity started is a chooser; the ACTION_SEND intent is inside its EXTRA_INTENT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // single fails unless exactly one PDF is in this test's cache folder.
        val pdf = File(app.cacheDir, "shared/pdf").listFiles()!!.single()
        val text = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
        assertTrue(text, "Malaise au domicile, transport au CHU Nord." in text)
        // Sharing closes the bilan.
        assertTrue(loadLocalDraft(app)!!.bilanCloture)
        // A bilan that left the tablet keeps its report as shared.
        app.click("COMPTE RENDU DE MISSION")
        app.type("Texte libre du compte rendu", "Ajout après partage")
        assertTrue(app.hasText("Bilan clôturé : compte rendu non modifiable."))
        // The stored report text is still the validated one after the refused edit.
        assertEquals("Malaise au domicile, transport au CHU Nord.", missionReportState(loadLocalDraft(app)!!)!!.text)
    }

    @Test
    fun aSharedBilanTakesNoMoreChangeUntilANewPatientOpens() {
        // One two-point signature stroke and a destination, so the PDF has both to show.
        val app = startApp(patient.copy(destination = "CHU Nord").withSignature(listOf(listOf(20f to 80f, 300f to 60f))))
        app.click("Export et envoi")
        app.click("PARTAGER LE PDF")
        app.waitFor("PDF partagé.")
        // A snapshot taken right after sharing; erasing the signature and changing the destination
        // below must leave the stored draft equal to it.
        val shared = loadLocalDraft(app)!!
        app.click("RETOUR À LA SYNTHÈSE")
        app.click("SIGNATURE")
        app.click("EFFACER LA SIGNATURE")
        app.click("☰ Menu")
        app.click("Transport")
        app.type("Destination", "Clinique Sud")
        assertEquals(shared, loadLocalDraft(app))

        app.click("☰ Menu")
        app.click("Export et envoi")
        // Emptying the folder makes sure the PDF read next is the one produced for viewing.
        File(app.cacheDir, "shared/pdf").deleteRecursively()
        app.click("VISUALISER LE PDF AVANT ENVOI")
        app.waitFor("PDF ouvert pour vérification.")
        val text = Loader.loadPDF(File(app.cacheDir, "shared/pdf").listFiles()!!.single()).use { PDFTextStripper().getText(it) }
        // The viewed PDF still shows the destination and signature from the time of sharing.
        assertTrue(text, "Destination : CHU Nord" in text && "SIGNATURE · signé le" in text)

        app.click("BROUILLONS")
        app.click("NOUVEAU PATIENT")
        app.type("Adresse", "3 rue des Lilas")
        // A new patient starts from an empty bilan that holds only the address just typed.
        assertEquals(BilanData(adresse = "3 rue des Lilas"), loadLocalDraft(app))
    }

    @Test
    fun aReportValidatedBeforeTheBilanChangedIsStaleAndLeftOutUntilPreparedAgain() {
        val app = startApp(patient)
        app.click("Compte rendu")
        app.click("CRÉER UN COMPTE RENDU VIDE")
        app.type("Texte libre du compte rendu", "Premier texte")
        app.click("VALIDER LE COMPTE RENDU POUR LE PDF")
        app.click("RETOUR À LA RELECTURE DU BILAN")
        app.click("RETOUR À L'ACCUEIL")
        app.click("Patient")
        app.type("Prénom", "Pierre")
        app.click("RETOUR À L'ACCUEIL")

        app.click("Export et envoi")
        // The export screen's stale-report line is itself clickable and opens the report.
        app.click("Compte rendu : bilan modifié, actualisation et validation nécessaires pour le PDF")
        assertTrue(app.hasText("Le bilan a changé. Relisez votre texte avant de le valider pour le PDF."))
        assertFalse(app.enabled("VALIDER LE COMPTE RENDU POUR LE PDF"))
        // Resetting keeps the history: the earlier validation and this replacement, two entries in
        // all.
        app.click("RÉINITIALISER COMME COMPTE RENDU VIDE")
        val report = missionReportState(loadLocalDraft(app)!!)!!
        assertEquals("", report.text)
        assertEquals(listOf("validé", "remplacé"), report.revisions.map { it.kind })
        assertTrue(app.hasText("HISTORIQUE (2)"))
    }
}

/**
 * Measures and places the screen as the next frame would. Under Robolectric MainActivity's window
 * draws no more frames once its start dialog was shown, so a screen opened later stays unplaced:
 * no tab row (it is built while measuring) and no bounds for a finger to reach.
 */
@OptIn(ExperimentalComposeUiApi::class)
private fun Activity.layOut() {
    // idle first so that pending changes are composed before the measure, and again after so that
    // layout effects run.
    idle()
    // composeRoot finds the Compose view under the decor view; the !! fails the test if there is
    // none.
    composeRoot(window.decorView)!!.measureAndLayoutForTest()
    idle()
}

/** One stroke drawn by finger across the element with this description, through the window's touch events. */
private fun Activity.drawOn(description: String) {
    layOut()
    // Matches any content description containing the text.
    val pad = nodes().first { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    val bounds = pad.boundsInWindow
    val start = SystemClock.uptimeMillis()
    // Nine points, 40 px apart across and 8 px apart down, starting 20 px right of and 30 px below
    // the pad's top-left corner. x goes from left+20 to left+340, and y from top+30 to top+94.
    val points = (0..8).map { bounds.left + 20f + it * 40f to bounds.top + 30f + it * 8f }
    points.forEachIndexed { index, (x, y) ->
        val action = if (index == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
        // All events share the down time start, with event times 16 ms apart; idle after each one
        // lets the pad handle it before the next.
        window.decorView.dispatchTouchEvent(MotionEvent.obtain(start, start + index * 16L, action, x, y, 0))
        idle()
    }
    val (x, y) = points.last()
    // The finger lifts at the last point, 16 ms after the last move.
    window.decorView.dispatchTouchEvent(MotionEvent.obtain(start, start + points.size * 16L, MotionEvent.ACTION_UP, x, y, 0))
    idle()
}
