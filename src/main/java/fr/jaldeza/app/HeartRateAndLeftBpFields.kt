/*
 * Renders heart rate and left-arm blood pressure side by side, each field showing its value from
 * bilan and reporting edits as a copy of bilan with that one property changed.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun RowScope.HeartRateAndLeftBpFields(
    bilan: BilanData,
    ageMonths: Int?,
    profileName: String,
    onChange: (BilanData) -> Unit
) {
    // Weight 1f gives each field an equal share of the row width.
    Field(
        "Fréquence cardiaque",
        bilan.fc,
        { onChange(bilan.copy(fc = it)) },
        Modifier.weight(1f),
        alertLevel = vitalVisualAlertLevel(bilan, VitalReference.PULSE, bilan.fc),
        warning = ConstantesScreenWarning.warning(ageMonths, profileName, VitalReference.PULSE)
    )
    // The alert is judged against the systolic reference, using the whole left-arm entry text.
    Field(
        "Tension — bras gauche",
        bilan.tension,
        { onChange(bilan.copy(tension = it)) },
        Modifier.weight(1f),
        alertLevel = vitalVisualAlertLevel(
            bilan,
            VitalReference.SYSTOLIC_BLOOD_PRESSURE,
            bilan.tension
        ),
        warning = ConstantesScreenWarning.warning(
            ageMonths,
            profileName,
            VitalReference.SYSTOLIC_BLOOD_PRESSURE
        )
    )
}
