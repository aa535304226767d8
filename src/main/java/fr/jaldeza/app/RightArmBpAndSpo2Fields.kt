/*
 * Renders right-arm blood pressure and oxygen saturation in one row, each field reporting edits as
 * a copy of bilan with only its own property replaced.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun RowScope.RightArmBpAndSpo2Fields(
    bilan: BilanData,
    ageMonths: Int?,
    profileName: String,
    onChange: (BilanData) -> Unit
) {
    // The right-arm value is nullable, so a missing reading is shown and evaluated as empty text;
    // any edit stores a non-null string.
    Field(
        "Tension — bras droit",
        bilan.tensionDroite ?: "",
        { onChange(bilan.copy(tensionDroite = it)) },
        Modifier.weight(1f),
        alertLevel = vitalVisualAlertLevel(
            bilan,
            VitalReference.SYSTOLIC_BLOOD_PRESSURE,
            bilan.tensionDroite ?: ""
        ),
        warning = ConstantesScreenWarning.warning(
            ageMonths,
            profileName,
            VitalReference.SYSTOLIC_BLOOD_PRESSURE
        )
    )
    // The SpO2 warning always ends with the prescribed-target suffix appended to the reference
    // text.
    Field(
        "Saturation en AA (%)",
        bilan.spo2,
        { onChange(bilan.copy(spo2 = it)) },
        Modifier.weight(1f),
        alertLevel = vitalVisualAlertLevel(bilan, VitalReference.OXYGEN_SATURATION, bilan.spo2),
        warning = ConstantesScreenWarning.warning(ageMonths, profileName, VitalReference.OXYGEN_SATURATION) + " — cible prescrite prioritaire"
    )
}
