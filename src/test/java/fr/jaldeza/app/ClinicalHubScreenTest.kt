/*
 * Shows ClinicalHubScreen in a ScreenTestHost for the "examen" route and its "examen:" theme
 * routes. One test checks that an alert raised by the motif can be rated and can lead to its
 * module. The other checks that an answer picked in a theme is saved and raises its own alert.
 */
package fr.jaldeza.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClinicalHubScreenTest {
    private fun hub(host: ScreenTestHost) = host.show {
        val route = host.screen.value
        // The theme comes from the route; any other route shows nothing.
        if (route == "examen" || route.startsWith("examen:")) ClinicalHubScreen(
            host.bilan.value, host.save, NavigateToAccueilFromClinicalHub(host.screen), OpenTraumatismeScreen(host.screen),
            SetCurrentScreen(host.screen), clinicalThemeIdFromRoute(route)
        )
    }

    @Test
    fun alarmingHeadacheShowsItsAlertWhichIsRatedAndLeadsToItsModule() {
        val host = hub(ScreenTestHost(BilanData(missionTrackingId = "M-17", motif = "Céphalée en coup de tonnerre ce matin"), "examen"))
        val ui = host.activity
        assertTrue(ui.hasText("NEUROLOGIQUE — Céphalée en coup de tonnerre — avis médical immédiat"))
        ui.click("Utile")
        assertTrue(ui.hasText("Retour enregistré pour amélioration supervisée."))
        // The rating key is the theme and alert text passed through safeFileName, behind the
        // mission number, so ratings are stored per mission.
        val key = "Neurologique_Céphalée en coup de tonnerre — avis médical immédiat".safeFileName()
        assertEquals("utile", host.prefs.getString("alert_rating_M-17_$key", null))
        ui.click("Aller au module")
        assertEquals("examen:neuro", host.screen.value)
    }

    @Test
    fun answerChosenInAThemeIsSavedAndRaisesItsAlert() {
        val host = hub(ScreenTestHost(BilanData(missionTrackingId = "M-18"), "examen"))
        val ui = host.activity
        ui.click("Respiration")
        assertEquals("examen:respiration", host.screen.value)
        ui.click("Important")
        assertEquals("Important", host.draft()!!.effortRespiratoire)
        assertTrue(ui.hasText("RESPIRATION — Effort respiratoire important"))
    }
}
