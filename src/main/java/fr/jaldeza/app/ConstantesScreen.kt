/*
 * Shows and edits the patient's vitals. VitalRows computes the age in months and the reference
 * profile once, then lays out four rows of fields, three of them built by field composables that
 * receive that age and profile. ConstantesScreen wraps those rows in a FormScreen, together with
 * the oxygen control, the blood test fields and the navigation buttons. Every edit goes through
 * onBilanChange with a copied BilanData, so the screen keeps no state of its own.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The current vitals, checked against the patient's age profile. The series screen shows the
 * same rows, since a timed series records exactly these values.
 */
@Composable
internal fun ColumnScope.VitalRows(bilan: BilanData, onBilanChange: (BilanData) -> Unit) {
    // Age in months comes from the birth date and the bilan date, and both the profile and each
    // field's checks depend on it.
    val ageMonths = calculateAgeInMonths(bilan.dateNaissance, bilan.date)
    val profile = vitalAgeProfile(ageMonths)
    val rowModifier = Modifier.fillMaxWidth()
    val spacing = Arrangement.spacedBy(8.dp)
    Row(rowModifier, horizontalArrangement = spacing) { HeartRateAndLeftBpFields(bilan, ageMonths, profile, onBilanChange) }
    Row(rowModifier, horizontalArrangement = spacing) { RightArmBpAndSpo2Fields(bilan, ageMonths, profile, onBilanChange) }
    Row(rowModifier, horizontalArrangement = spacing) { RespiratoryAndGlycaemiaFields(bilan, ageMonths, profile, onBilanChange) }
    Row(rowModifier, horizontalArrangement = spacing) {
        // Glasgow and pain are stored as typed text; the placeholders only show the expected
        // ranges and nothing here checks them.
        Field("Score de Glasgow", bilan.glasgow, { onBilanChange(bilan.copy(glasgow = it)) }, Modifier.weight(1f), placeholder = "3 à 15")
        Field("Douleur / EVA", bilan.douleur, { onBilanChange(bilan.copy(douleur = it)) }, Modifier.weight(1f), placeholder = "0 à 10")
    }
}

@Composable
fun ConstantesScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onAddVitalSign: () -> Unit,
    showOxygen: Boolean,
) {
    // Computed again here because the subtitle shows the profile, independently of VitalRows.
    val ageMonths = calculateAgeInMonths(bilan.dateNaissance, bilan.date)
    // The WHO threshold is passed only once Hb is under it: BloodTestFields shows its warning
    // whenever it gets a threshold.
    val cutoff = haemoglobinCutoff(bilan)
    // True only when a cutoff exists and the leading measure of emoq is below it. A missing cutoff
    // or measure gives false; for example, a cutoff of 11 with a measure of 10.2 gives true.
    val lowHaemoglobin = cutoff != null && leadingMeasure(bilan.emoq)?.let { it < cutoff } == true
    FormScreen(
        if (showOxygen) "OXYGÉNOTHÉRAPIE" else "CONSTANTES",
        "Profil de référence : ${vitalAgeProfile(ageMonths)}",
        onBack,
        onBack,
        "RETOUR AU PATIENT"
    ) {
        VitalRows(bilan, onBilanChange)
        // Opened straight away when the route is "oxygenotherapie".
        OxygenSaturationControl(bilan, onBilanChange, initiallyOpen = showOxygen)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The threshold is passed only when Hb is low; otherwise null.
            BloodTestFields(bilan, lowHaemoglobin, cutoff.takeIf { lowHaemoglobin }, onBilanChange)
        }
        OutlinedButton(onClick = onAddVitalSign, modifier = Modifier.fillMaxWidth()) { Text("SÉRIE DE CONSTANTES HORODATÉE") }
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth()) { Text("SUIVANT : AVC") }
    }
}
