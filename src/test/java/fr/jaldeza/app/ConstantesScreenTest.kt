/*
 * Checks the vital-signs screen inside a Robolectric host. A typed pulse is shown against the
 * adult reference, written to the saved draft, carried into the timestamped series screen and
 * recorded there as one labelled snapshot. The oxygen route rejects an out-of-range SpO₂, then
 * saves the accepted value together with the chosen device. The last test calls the alert
 * classifier directly to pin how the age profile and a missing birth date change the level.
 */
package fr.jaldeza.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConstantesScreenTest {
    @Test
    fun typedPulseIsSavedShownAgainAndRecordedInTheSeries() {
        // The birth date puts the patient in the adult profile, which is why the adult pulse
        // reference line is expected below.
        val host = ScreenTestHost(BilanData(missionTrackingId = "M-42", dateNaissance = "01/01/1980"), "constantes")
        host.show {
            // The when reads the host's screen state, so the navigation objects only have to
            // change that value for the next composition to swap screens.
            when (host.screen.value) {
                "constantes" -> ConstantesScreen(
                    host.bilan.value, host.save, NavigateToPatient(host.screen), NavigateToAvcFromConstantes(host.screen),
                    NavigateToConstantesSeries(host.screen), showOxygen = false
                )
                "constantes_series" -> VitalSeriesScreen(host.activity, host.bilan.value, host.save, NavigateToConstantesFromSeries(host.screen))
            }
        }
        val ui = host.activity
        assertTrue(ui.hasText("Repère Adulte : 51–90 /min"))
        // 135 /min lies above the 51–90 adult reference; only the draft value is asserted here.
        ui.type("Fréquence cardiaque", "135")
        assertEquals("135", host.draft()?.fc)

        ui.click("SÉRIE DE CONSTANTES HORODATÉE")
        assertEquals("constantes_series", host.screen.value)
        // The series screen reads the same bilan, so the pulse typed on the previous screen is
        // already shown.
        assertTrue(ui.hasText("135"))
        ui.type("Repère du relevé", "avant transport")
        ui.click("ENREGISTRER LE RELEVÉ")
        // single() fails on zero or several snapshots, so this also checks that one click records
        // exactly one entry.
        val recorded = loadVitalSnapshots(ui, host.bilan.value).single()
        assertEquals("135" to "avant transport", recorded.fc to recorded.label)

        ui.click("RETOUR AUX CONSTANTES")
        ui.click("SUIVANT : AVC")
        assertEquals("avc", host.screen.value)
    }

    @Test
    fun oxygenRouteOpensTheDialogAndValiderSavesTheSaturationUnderOxygen() {
        val host = ScreenTestHost(BilanData(), "oxygenotherapie")
        // Starting on the "oxygenotherapie" route with showOxygen true opens the dialog directly;
        // the navigation callbacks are no-ops because no screen change is expected.
        host.show { ConstantesScreen(host.bilan.value, host.save, {}, {}, {}, showOxygen = true) }
        host.activity.type("SpO₂ (%)", "101")
        // 101 is outside 0–100 and triggers the message; 97 is then accepted.
        assertTrue(host.activity.hasText("Saisir un nombre entier de 0 à 100."))
        host.activity.type("SpO₂ (%)", "97")
        host.activity.click("Masque simple")
        host.activity.click("Valider")
        assertEquals("97" to "Masque simple", host.draft()!!.let { it.spo2SousO2 to it.oxygenotherapieDispositif })
    }

    @Test
    fun alertLevelsFollowTheAgeProfile() {
        val adult = BilanData(dateNaissance = "01/01/1980", date = "01/06/2026")
        val toddler = adult.copy(dateNaissance = "01/01/2025")
        // The same pulse of 135 is RED for the adult profile but unclassified (null) for a child
        // born one year before the bilan date.
        assertEquals(ClinicalVigilanceLevel.RED, vitalVisualAlertLevel(adult, VitalReference.PULSE, "135"))
        assertEquals(null, vitalVisualAlertLevel(toddler, VitalReference.PULSE, "135"))
        // Without a birth date only the age-free references still classify.
        assertEquals(null, vitalVisualAlertLevel(BilanData(), VitalReference.PULSE, "200"))
        assertEquals(ClinicalVigilanceLevel.RED, vitalVisualAlertLevel(BilanData(), VitalReference.OXYGEN_SATURATION, "88"))
        // Only the systolic part of "105/60" is rated, here 105 → ORANGE for an adult.
        assertEquals(ClinicalVigilanceLevel.ORANGE, vitalVisualAlertLevel(adult, VitalReference.SYSTOLIC_BLOOD_PRESSURE, "105/60"))
    }
}
