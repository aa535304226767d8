/*
 * Chains TransportScreen, RefusTransportScreen and PatientAbsentScreen through a route held in a
 * state. All three save through one UpdateBilanFromForm. The test checks that the choices made
 * along the chain are all in the stored draft.
 */
package fr.jaldeza.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClosingTransportTest {
    @Test
    fun transportRefusalAndAbsenceChoicesAreSavedWithTheDraft() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val bilan = mutableStateOf(BilanData(nom = "Durand", prenom = "Paul"))
        // Only the when below reads these route names; the screens' callbacks set them.
        val screen = mutableStateOf("transport")
        // One save object serves all three screens, so every screen writes to the same bilan state
        // and storage.
        val save = UpdateBilanFromForm(draftWriteFence.capture(), bilan, mutableStateOf(null), securePrefs(activity), activity)
        activity.setContent {
            when (screen.value) {
                "transport" -> TransportScreen(bilan.value, save, {}, { screen.value = "refus_transport" }, {}, { screen.value = "patient_absent" })
                "refus_transport" -> RefusTransportScreen(bilan.value, save, {}, { screen.value = "patient_absent" })
                else -> PatientAbsentScreen(bilan.value, save, {}, {})
            }
        }

        activity.type("Destination", "CHU Nord")
        activity.click("Demi-assis")
        activity.click("COMPLÉTER LA DÉCHARGE DE REFUS")
        activity.type("Régulation contactée", "Dr Martin")
        activity.click("VALIDER LA DÉCHARGE")
        assertTrue(activity.texts().any { it.startsWith("Décharge validée le ") })
        activity.click("PATIENT ABSENT / PLUS SUR PLACE")
        // The first click leaves the refusal screen. The second picks the option on the absent
        // screen, which click tells apart by its exact text, since the case differs.
        activity.click("Patient absent / plus sur place")
        activity.click("VALIDER LE CONSTAT")

        val saved = loadLocalDraft(activity)!!
        // The stored draft equals the state in memory, so every change made on the screens was
        // saved.
        assertEquals(bilan.value, saved)
        assertEquals("CHU Nord", saved.destination)
        assertEquals("Demi-assis", saved.positionTransport)
        assertEquals("Dr Martin", saved.refusRegulationContactee)
        assertTrue(saved.refusDateHeureValidation.isNotBlank())
        // The validation time is nullable, so isNullOrBlank covers both null and empty.
        assertTrue(saved.patientAbsentActif && !saved.patientAbsentDateHeureValidation.isNullOrBlank())
    }
}
