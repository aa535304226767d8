/*
 * Renders respiratory rate, temperature and glycaemia in one row, each taking an equal share of
 * the width and reporting edits as a copy of bilan with only that property replaced.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun RowScope.RespiratoryAndGlycaemiaFields(
    bilan: BilanData,
    ageMonths: Int?,
    profileName: String,
    onChange: (BilanData) -> Unit
) {
    // Vital fields get their alert level from vitalVisualAlertLevel, given bilan and the vital's
    // reference, and their warning text from ConstantesScreenWarning, given age, profile and the
    // same reference.
    Field(
        "Fréquence respiratoire",
        bilan.fr,
        { onChange(bilan.copy(fr = it)) },
        Modifier.weight(1f),
        alertLevel = vitalVisualAlertLevel(bilan, VitalReference.RESPIRATORY_RATE, bilan.fr),
        warning = ConstantesScreenWarning.warning(ageMonths, profileName, VitalReference.RESPIRATORY_RATE)
    )
    Field(
        "Température",
        bilan.temperature,
        { onChange(bilan.copy(temperature = it)) },
        Modifier.weight(1f),
        alertLevel = vitalVisualAlertLevel(bilan, VitalReference.TEMPERATURE, bilan.temperature),
        warning = ConstantesScreenWarning.warning(ageMonths, profileName, VitalReference.TEMPERATURE)
    )
    // Glycaemia is judged from its text alone, ignoring age and profile; the placeholder offers
    // both g/L and mg/dL forms.
    Field(
        "Glycémie",
        bilan.glycemie,
        { onChange(bilan.copy(glycemie = it)) },
        Modifier.weight(1f),
        placeholder = "Ex. 0,90 g/L ou 90 mg/dL",
        alertLevel = glycaemiaVisualAlertLevel(bilan.glycemie),
        warning = glycaemiaWarning(bilan.glycemie)
    )
}
