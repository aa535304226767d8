/*
 * Covers three clinical documentation flows. Dictation into the PLE synthesis asks for the
 * microphone at runtime, drives recognizer callbacks through Robolectric's shadow and shows the
 * heard text for review before inserting it. A denied microphone, a recognizer error and an
 * overlong result each insert nothing. An alert rating is kept per mission in the host's
 * preferences, and the export screen lists chronology warnings and leads back to an unvalidated
 * report. Each recognizer event is followed by idle() so the state it triggers is composed before
 * the assertions run.
 */
package fr.jaldeza.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Dictation on the PLET synthesis, kept alert ratings on the clinical hub, report warnings before export. */
@RunWith(RobolectricTestRunner::class)
class DocsClinicalTest {
    /**
     * Runs before each test, so the dictation flows find on-device recognition available before
     * any recognizer is created.
     */
    @Before
    fun onDeviceRecognizer() = ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)

    /** The PLE screen as the router hosts it, on its "Synthèse" tab. */
    private fun pleSynthesis(): ScreenTestHost {
        val host = ScreenTestHost(BilanData(missionTrackingId = "M-30"), "ple")
        host.show {
            // The screen receives the same commit wiring the router gives it: the write fence,
            // screen state, a fresh false flag, the bilan state, activity, service and
            // preferences.
            PLEScreen(
                host.bilan.value, host.save, OpenMaterielScreenFromPle(host.screen), OpenTsScreen(host.screen),
                PletSynthesisCommit(draftWriteFence.capture(), host.screen, mutableStateOf(false), host.bilan, host.activity, host.service, host.prefs)
            )
        }
        // Callers rely on the "Synthèse" tab being open, because that is where "Dicter le bilan"
        // appears.
        host.activity.click("Synthèse")
        return host
    }

    /**
     * Takes the most recently created recognizer, so after each "Dicter le bilan" click the
     * triggers reach that session's recognizer.
     */
    private fun recognizer(): ShadowSpeechRecognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * Packs the text as the single entry of RESULTS_RECOGNITION, the bundle shape onResults
     * receives.
     */
    private fun heard(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    @Test
    fun dictationHeardOnTheDeviceIsReviewedThenFillsTheSynthesisField() {
        val host = pleSynthesis()
        val ui = host.activity
        ui.click("Dicter le bilan")
        // The system's permission dialog pauses the screen; the first grant comes back before it resumes.
        val asked = shadowOf(ui).lastRequestedPermission
        host.controller.pause()
        shadowOf(ui.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The grant arrives while the activity is paused; resuming and idling afterwards lets the
        // screen start listening.
        ui.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        host.controller.resume(); idle()
        val intent = recognizer().lastRecognizerIntent
        // French locale and PREFER_OFFLINE are asserted so that recognition is requested on the
        // device.
        assertEquals("fr-FR", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false))
        recognizer().triggerOnReadyForSpeech(Bundle()); idle()
        assertTrue(ui.hasText("Écoute locale en cours…"))
        recognizer().triggerOnResults(heard("Antécédents : diabète de type 2")); idle()
        // A result is first held for review; only "Insérer" moves it into the synthesis field.
        assertTrue(ui.hasText("Dictée à relire"))
        ui.click("Insérer")
        assertFalse(ui.hasText("Dictée à relire"))
        assertTrue(ui.hasText("Antécédents : diabète de type 2"))
    }

    @Test
    fun refusedMicrophoneRecognizerErrorAndOverlongDictationInsertNothing() {
        val host = pleSynthesis()
        val ui = host.activity
        ui.click("Dicter le bilan")
        val asked = shadowOf(ui).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        ui.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)); idle()
        assertTrue(ui.hasText("Microphone non autorisé. La saisie reste disponible."))

        // With the grant in place, the next click goes straight to a recognizer without another
        // permission request.
        shadowOf(ui.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ui.click("Dicter le bilan")
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH); idle()
        // The message embeds the platform error code, 7 for ERROR_NO_MATCH.
        assertTrue(ui.hasText("Dictée locale indisponible ou non comprise (7). Aucun envoi vers Internet."))
        ui.click("Dicter le bilan")
        // 12 001 characters exceeds the accepted length; the checks below show the text is neither
        // shown for review nor present in any field.
        recognizer().triggerOnResults(heard("a".repeat(12_001))); idle()
        assertTrue(ui.hasText("Dictée trop longue : aucun texte tronqué ni inséré. Reprends par passages plus courts."))
        assertFalse(ui.hasText("Dictée à relire"))
        assertTrue(ui.texts().none { it.startsWith("aaaa") })
    }

    @Test
    fun anAlertRatingIsKeptWhenTheHubReopensAndAskedAgainInAnotherMission() {
        // Builds a fresh host per call for the given mission; the thunderclap headache motif
        // raises the neurological alert that is rated.
        fun hub(mission: String) = ScreenTestHost(BilanData(missionTrackingId = mission, motif = "Céphalée en coup de tonnerre ce matin"), "examen").let { host ->
            host.show {
                ClinicalHubScreen(host.bilan.value, host.save, NavigateToAccueilFromClinicalHub(host.screen), OpenTraumatismeScreen(host.screen), SetCurrentScreen(host.screen), null)
            }
        }
        val first = hub("M-31")
        first.activity.click("Non utile")
        // The preference key is "alert_rating_", the mission id, "_", then the category and alert
        // title passed through safeFileName.
        val key = "Neurologique_Céphalée en coup de tonnerre — avis médical immédiat".safeFileName()
        assertEquals("non_utile", first.prefs.getString("alert_rating_M-31_$key", null))

        val reopened = hub("M-31").activity
        assertTrue(reopened.hasText("Retour enregistré pour amélioration supervisée."))
        assertFalse(reopened.hasText("Cette vigilance était-elle utile ?"))
        // Another mission id gives another key, so the question is asked again.
        assertTrue(hub("M-32").activity.hasText("Cette vigilance était-elle utile ?"))
    }

    @Test
    fun exportListsTheReportWarningsAndAnUnvalidatedReportLeadsBackToIt() {
        val host = ScreenTestHost(
            BilanData(missionTrackingId = "M-33", heureAppel = "14:00", heureArriveeSite = "10:00", heureArriveeHopital = "25:10"),
            "compte_rendu"
        )
        host.show {
            val b = host.bilan.value
            when (host.screen.value) {
                "compte_rendu" -> MissionReportScreen(b, loadVitalSnapshots(host.activity, b), host.save, NavigateToSynthese(host.screen))
                "export" -> ExportScreen(host.activity, b, host.save, OpenMissionReportScreen(host.screen), NavigateToSynthese(host.screen), {}, draftWriteFence.capture(), {})
            }
        }
        val ui = host.activity
        ui.click("CRÉER UN COMPTE RENDU VIDE")
        // Switching the route directly, then idle() recomposes into the export branch with the
        // empty report still unvalidated.
        host.screen.value = "export"; idle()
        assertTrue(ui.hasText("Chronologie : arrivée lieux avant appel, ordre à vérifier"))
        assertTrue(ui.hasText("Chronologie : horaire arrivée destination illisible, à vérifier"))
        // The warning line is clickable and goes back to the report screen through
        // OpenMissionReportScreen.
        ui.click("Compte rendu : brouillon non validé, exclu du PDF")
        assertEquals("compte_rendu", host.screen.value)
    }
}
