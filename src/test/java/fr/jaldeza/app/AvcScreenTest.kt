/*
 * Drives AvcScreen and ConvulsionScreen in one ScreenTestHost. The screen shown is chosen from
 * host.screen, so the navigation objects the screens receive move the test from one to the other.
 * The test checks that a choice made on each screen reaches the saved draft, and that the last
 * button opens "examen".
 */
package fr.jaldeza.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AvcScreenTest {
    @Test
    fun strokeSignsAndSeizureOnsetAreSavedAlongTheModuleChain() {
        val host = ScreenTestHost(BilanData(), "avc")
        host.show {
            when (host.screen.value) {
                "avc" -> AvcScreen(host.bilan.value, host.save, NavigateToConstantesFromAvc(host.screen), NavigateToConvulsions(host.screen))
                "convulsions" -> ConvulsionScreen(host.bilan.value, host.save, NavigateToAvcFromConvulsions(host.screen), NavigateToExamenFromConvulsions(host.screen))
            }
        }
        val ui = host.activity
        ui.click("Déficit d'un bras")
        ui.click("MAINTENANT")
        ui.click("SUIVANT : CONVULSIONS")
        assertEquals("convulsions", host.screen.value)
        ui.type("Heure de début de la crise", "14:05")
        val saved = host.draft()!!
        assertEquals("Déficit d'un bras", saved.avcTest)
        // The value set by MAINTENANT depends on when the test runs, so only its presence is
        // checked.
        assertTrue(saved.avcHeureDebut.isNotBlank())
        assertEquals("14:05", saved.convulsion?.heureDebut)
        ui.click("SUIVANT : EXAMEN CLINIQUE")
        assertEquals("examen", host.screen.value)
    }
}
