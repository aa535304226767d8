/*
 * Shows XabcdeScreen in a ScreenTestHost and checks that taps on signs and Glasgow choices are
 * saved straight into the draft bilan.
 */
package fr.jaldeza.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XabcdeScreenTest {
    @Test
    fun chosenSignsAndGlasgowLandInTheSavedBilan() {
        val host = ScreenTestHost(BilanData(), "xabcde")
        host.show { XabcdeScreen(host.bilan.value, host.save, OpenAccueilScreenFromXabcde(host.screen), scoresEnabled = true) }
        val ui = host.activity
        ui.click("marbrures")
        ui.click("sueurs")
        ui.click("absent")
        // Eye 4, verbal 5 and motor 6 sum to 15, stored as the string "15".
        listOf("4 — spontanée", "5 — orientée", "6 — obéit").forEach(ui::click)
        val saved = host.draft()!!
        // Signs are joined with " • " in the order they were tapped.
        assertEquals("marbrures • sueurs", saved.cutaneAspect)
        assertEquals("absent", saved.pouls)
        assertEquals("15", saved.glasgow)
        // A second tap withdraws a sign.
        ui.click("✓ marbrures")
        assertEquals("sueurs", host.draft()!!.cutaneAspect)
    }
}
