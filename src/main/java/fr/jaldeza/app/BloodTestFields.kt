/*
 * Renders the blood test row: a haemoglobin field and a ketonaemia field, each reporting edits by
 * passing to onChange a copy of the bilan with only its own property replaced.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun RowScope.BloodTestFields(
    bilan: BilanData,
    lowHaemoglobin: Boolean,
    haemoglobinCutoff: Double?,
    onChange: (BilanData) -> Unit
) {
    // The alert colour comes from the caller's lowHaemoglobin flag, not from the entered text;
    // with a null cutoff the warning is an empty string.
    Field(
        "HemoCue — Hb (g/dL)",
        bilan.emoq,
        { onChange(bilan.copy(emoq = it)) },
        Modifier.weight(1f),
        placeholder = "Ex. 13,5",
        alertLevel = if (lowHaemoglobin) ClinicalVigilanceLevel.ORANGE else null,
        warning = haemoglobinCutoff?.let { "Hb sous le seuil OMS : ${displayBound(it)} g/dL" } ?: ""
    )
    Field(
        "Cétonémie (mmol/L)",
        bilan.acetone,
        { onChange(bilan.copy(acetone = it)) },
        Modifier.weight(1f),
        placeholder = "Normal : < 0,6",
        alertLevel = ketonaemiaVisualAlertLevel(bilan.acetone),
        warning = ketonaemiaWarning(bilan.acetone)
    )
}
