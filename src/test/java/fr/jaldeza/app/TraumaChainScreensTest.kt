/*
 * Runs the trauma chain of screens in a ScreenTestHost without MainActivity. A when on host.screen
 * picks the composable, and each Open* object given to a screen is the step that changes
 * host.screen. After each input the test reads host.draft() and checks that the typed or chosen
 * value is already saved in the bilan.
 */
package fr.jaldeza.app

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TraumaChainScreensTest {
    @Test
    fun valuesOfTraumaMaterielPletAndTsLandInTheDraftAlongTheChain() {
        val host = ScreenTestHost(BilanData(missionTrackingId = "M-20"), "traumatisme")
        // The flag is passed only to PletSynthesisCommit and is never read by the test.
        val draftDialog = mutableStateOf(false)
        host.show {
            val b = host.bilan.value
            when (host.screen.value) {
                "traumatisme" -> TraumatismeScreen(b, host.save, OpenExamenScreen(host.screen), OpenMaterielScreen(host.screen))
                "materiel" -> MaterielScreen(b, host.save, OpenTraumatismeScreenFromMateriel(host.screen), OpenPleScreen(host.screen))
                "ple" -> PLEScreen(
                    b, host.save, OpenMaterielScreenFromPle(host.screen), OpenTsScreen(host.screen),
                    PletSynthesisCommit(draftWriteFence.capture(), host.screen, draftDialog, host.bilan, host.activity, host.service, host.prefs)
                )
                "ts" -> TSScreen(b, host.save, OpenPleScreenFromTs(host.screen), OpenPhotosScreen(host.screen))
            }
        }
        val ui = host.activity
        // Side then region makes the add button read "GENOU DROIT"; the lesion is stored as region
        // "genou" on SIDE_RIGHT.
        ui.click("Jambe D.")
        ui.click("Genou")
        ui.click("+ AJOUTER : GENOU DROIT")
        ui.click("Plaie")
        ui.type("EVA initiale", "6")
        // single() also checks that exactly one lesion was added.
        val lesion = host.draft()!!.traumaAssessment!!.lesions.single()
        assertEquals("genou" to SIDE_RIGHT, lesion.regionId to lesion.side)
        assertEquals(listOf("Plaie"), lesion.signs)
        assertEquals(6, lesion.initialPainAssessment.score)

        ui.click("SUIVANT : MATÉRIEL")
        ui.click("Collier cervical")
        assertTrue(host.draft()!!.materielCollierCervical)

        ui.click("SUIVANT : PLE")
        ui.type("Événement", "Chute de sa hauteur")
        assertEquals("Chute de sa hauteur", host.draft()!!.pleEvenement)

        ui.click("SUIVANT : TS")
        ui.type("Médicaments concernés", "Paracétamol")
        assertEquals("Paracétamol", host.draft()!!.tsMedicamentsConnus)
        // "photos" has no branch in the when, so only the screen value is checked.
        ui.click("SUIVANT : PHOTOS")
        assertEquals("photos", host.screen.value)
    }
}
