/*
 * Types a mission number and stamps the call time, then checks that both reach the saved draft. It
 * switches to the chronology detail to find the same stamp, and shows that an arrival typed before
 * the site departure raises an order warning.
 */
package fr.jaldeza.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MissionScreenTest {
    @Test
    fun missionNumberAndStampedCallAreSavedAndTheChronologyShowsThem() {
        val host = ScreenTestHost(BilanData(), "mission")
        host.show {
            when (host.screen.value) {
                "mission" -> MissionScreen(
                    host.bilan.value, host.save, NavigateToAccueilFromChronology(host.screen),
                    ChronologyStepAction(host.activity, host.bilan, draftWriteFence.capture(), host.service, host.prefs, host.screen)
                )
                "chronologie_detail" -> InterventionChronologyScreen(host.bilan.value, host.save, NavigateToAccueilFromChronology(host.screen))
            }
        }
        val ui = host.activity
        ui.type("N° de mission", "M-7")
        ui.click("HORODATER : APPEL REÇU")
        val saved = host.draft()!!
        assertEquals("M-7", saved.missionTrackingId)
        // The stamp comes from the clock, so only its presence is checked and then reused as the
        // expected text.
        assertTrue(saved.heureAppel.isNotBlank())

        host.screen.value = "chronologie_detail"
        idle()
        assertTrue(ui.hasText(saved.heureAppel))
        ui.type("Départ du site", "01:00")
        ui.type("Arrivée sur les lieux", "00:30")
        // 00:30 arrival against a 01:00 departure is out of order, which triggers the warning.
        assertTrue(ui.hasText("Chronologie : arrivée lieux avant départ site, ordre à vérifier"))
    }
}
