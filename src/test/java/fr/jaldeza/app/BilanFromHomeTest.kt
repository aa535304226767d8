/*
 * Runs MainActivity under Robolectric and opens the patient, chronology, cardiac arrest, XABCDE,
 * scores and constantes paths from its home screen. Each test checks what the screen shows and
 * what loadLocalDraft reads back. startApp launches either on a draft written before the activity
 * is built or on an empty bilan. A server object is started for each test instance and stopped
 * after each test. Clicks and typing go through the semantics helpers; typeFirst covers a label
 * that appears twice on one screen.
 */
package fr.jaldeza.app

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The patient report sections opened from the home screen of MainActivity, as the crew opens them. */
@RunWith(RobolectricTestRunner::class)
class BilanFromHomeTest {
    // The update check at start goes to the stand-in, not to the built-in address.
    private val server = JaldezaServerStandIn().start().also { it.useFromThisJvm() }

    /**
     * JUnit builds a new instance for each test, so every test starts and stops its own server.
     */
    @After
    fun stopServer() = server.stop()

    /** MainActivity on a draft saved earlier (resumed) or on an empty bilan; the service prompt put off. */
    private fun startApp(draft: BilanData? = null): Activity {
        // The draft is written before the activity exists, with a fence value captured at that
        // moment. check fails the test if the save is refused, so the test cannot go on with an
        // empty bilan.
        draft?.let { check(saveLocalDraft(RuntimeEnvironment.getApplication(), it, draftWriteFence.capture())) }
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only a draft written earlier makes the home screen offer to resume it; click fails if
        // the button is absent.
        if (draft != null) app.click("REPRENDRE LE BILAN")
        // Every test here answers the service prompt this way; click fails if the prompt is not
        // shown.
        app.click("PLUS TARD")
        return app
    }

    @Test
    fun patientIdentityIsSavedAndTheBirthDateShowsTheAgeProfile() {
        val app = startApp(BilanData(missionTrackingId = "M-11", date = "01/06/2026"))
        app.click("Patient")
        app.typeFirst("Nom", "Durand")
        app.typeFirst("Prénom", "Paul")
        app.type("Date de naissance", "01/01/1980")
        app.click("Homme")
        // With the bilan date 01/06/2026, a birth on 01/01/1980 gives 46 full years, which is
        // shown as the adult profile.
        assertTrue(app.hasText("Âge : 46 ans — Adulte"))
        app.type("Téléphone", "0611223344")
        app.click("SUIVANT : CONSTANTES")

        // The draft is read back from storage after leaving for CONSTANTES, so this checks what
        // was saved, not only the fields on screen.
        val saved = loadLocalDraft(app)!!
        assertEquals(listOf("Durand", "Paul", "01/01/1980", "Homme"), listOf(saved.nom, saved.prenom, saved.dateNaissance, saved.sexe))
        // The last "Téléphone" is the person to notify's.
        assertEquals("" to "0611223344", saved.telephone to saved.personneAPrevenirTelephone)
        assertTrue(app.hasText("CONSTANTES"))
        // The identity goes onto the day's route sheet as the constantes open.
        assertEquals("M-11" to "DURAND Paul", loadRouteSheet(app)!!.missions.single().let { it.id to it.patient })
    }

    @Test
    fun aBirthDateAfterTheBilanDateOrUnreadableGivesNoAge() {
        val app = startApp(BilanData(date = "01/06/2026"))
        app.click("Patient")
        // 01/01/2030 falls after the bilan date 01/06/2026, so no age line may show; the failure
        // message lists any "Âge" line that does.
        app.type("Date de naissance", "01/01/2030")
        assertFalse(app.texts().filter { it.startsWith("Âge") }.toString(), app.texts().any { it.startsWith("Âge") })
        // 31/02 is not a real date, so the birth date cannot be read and again no age is shown.
        app.type("Date de naissance", "31/02/1980")
        assertFalse(app.texts().any { it.startsWith("Âge") })
    }

    @Test
    fun topBarStampsEachChronologyStepInOrderAndThePickUpOpensThePatient() {
        val app = startApp()
        app.click("APPEL REÇU")
        // The stamp's time is not known in advance. It is read back from the draft, checked only
        // to parse with reportMeasurementTime, and then matched against the toast.
        val called = loadLocalDraft(app)!!.heureAppel
        assertTrue(called, reportMeasurementTime(called) != null)
        assertEquals("Horodatage enregistré — APPEL REÇU : $called", ShadowToast.getTextOfLatestToast())
        // The steps are pressed in chronological order, and stamping the pick-up also opens the
        // patient identity screen.
        listOf("DÉPART", "SUR LES LIEUX", "PRISE EN CHARGE").forEach(app::click)
        assertTrue(app.hasText("Identité et personne à prévenir"))
        assertTrue(loadLocalDraft(app)!!.heurePriseEnCharge.isNotBlank())
        assertTrue(app.hasText("DÉPART DES LIEUX"))
    }

    @Test
    fun chronologyDetailCorrectsTimesAndFlagsOnesOutOfOrderOrUnreadable() {
        // The departure at 10:05 follows the call at 10:00. The edits below move it to 09:50,
        // before the call, then to 25:10, which cannot be read, then to 10:07, which clears every
        // chronology warning.
        val app = startApp(BilanData(heureAppel = "01/06/2026 10:00", heureDepartSite = "01/06/2026 10:05"))
        app.click("VOIR / CORRIGER LES HORAIRES")
        app.type("Départ du site", "01/06/2026 09:50")
        assertTrue(app.hasText("Chronologie : départ site avant appel, ordre à vérifier"))
        app.type("Départ du site", "25:10")
        assertTrue(app.hasText("Chronologie : horaire départ site illisible, à vérifier"))
        app.type("Départ du site", "01/06/2026 10:07")
        assertFalse(app.texts().any { it.startsWith("Chronologie :") })
        // The last blank step's stamp button: the arrival at destination.
        app.click("HORODATER MAINTENANT")
        val saved = loadLocalDraft(app)!!
        assertEquals("01/06/2026 10:07", saved.heureDepartSite)
        // The arrival is stamped from the clock, so it is checked only to parse.
        assertTrue(saved.heureArriveeHopital, reportMeasurementTime(saved.heureArriveeHopital) != null)
    }

    @Test
    fun arretCardiaqueKeepsTheMassageStartAndLeadsToTheClinicalExam() {
        val app = startApp()
        app.click("Arrêt cardiaque")
        app.click("MAINTENANT")
        app.type("Examen cardiovasculaire", "Pouls carotidien absent")
        app.click("SUIVANT : EXAMEN CLINIQUE")
        val saved = loadLocalDraft(app)!!
        // The massage start comes from MAINTENANT, so it is checked only to parse as a time.
        assertTrue(saved.heureDebutMassageCardiaque, reportMeasurementTime(saved.heureDebutMassageCardiaque) != null)
        assertEquals("Pouls carotidien absent", saved.cardiovasculaire)
        // After moving on to the clinical exam, the cardiac arrest section is no longer on screen.
        assertFalse(app.hasText("Horaire du massage et constatations"))
    }

    @Test
    fun withoutScoreRightsFromTheServerXabcdeOffersNoGlasgowParts() {
        val app = startApp()
        app.click("XABCDE")
        // Neither the Glasgow total line nor its eye-opening part may appear.
        assertFalse(app.texts().any { it.startsWith("Score de Glasgow :") || it == "Ouverture des yeux (Y)" })
    }

    @Test
    fun painChosenOnTheScoresScreenIsKeptOutOfTen() {
        // Only ScoresScreen is built, in a ScreenTestHost, without MainActivity.
        val host = ScreenTestHost(BilanData(), "scores")
        host.show { ScoresScreen(host.bilan.value, host.save, OpenAccueilScreenFromScores(host.screen)) }
        host.activity.click("7")
        // The chip "7" is saved with its scale, as "7/10".
        assertEquals("7/10", host.draft()!!.douleur)
    }

    @Test
    fun vitalSeriesWithoutMissionNumberAsksForItAndRecordsNothing() {
        val app = startApp()
        app.click("Constantes")
        app.click("SÉRIE DE CONSTANTES HORODATÉE")
        assertTrue(app.hasText("Renseigner le n° de mission (écran Mission) pour horodater des relevés."))
        // enabled fails if no clickable node shows this text, so this also checks that the button
        // is present.
        assertFalse(app.enabled("ENREGISTRER LE RELEVÉ"))
        assertTrue(app.hasText("Aucun relevé horodaté."))
    }
}

/** Types into the first field with this label (the patient's "Nom", not the person to notify's). */
private fun Activity.typeFirst(label: String, value: String) {
    // first takes the earliest node in the order of nodes(), the patient's own field. type takes
    // the last match, which is the person to notify's field. Only an exact label match counts
    // here.
    nodes().first { SemanticsActions.SetText in it.config && it.shows { shown -> shown == label } }
        .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    // Lets the screen recompose after the change before the next read.
    idle()
}
