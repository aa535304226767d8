/*
 * Typing "3" contractions per 10 minutes writes that value to the saved draft and keeps it visible
 * on the obstetrics screen.
 */
package fr.jaldeza.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObstetriqueScreenTest {
    @Test
    fun typedContractionsAreSavedAndShownAgain() {
        val host = ScreenTestHost(BilanData(missionTrackingId = "M-21"), "obstetrique")
        host.show { ObstetriqueScreen(host.bilan.value, host.save, OpenExamenScreen(host.screen), OpenTsScreen(host.screen)) }
        host.activity.type("Contractions par 10 minutes", "3")
        assertEquals("3", host.draft()!!.contractions10min)
        assertEquals(true, host.activity.hasText("3"))
    }
}
