package fr.jaldeza.app

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Every chronology time, typed or stamped, with the order checks of the report. */
@Composable
fun InterventionChronologyScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
) {
    FormScreen("CHRONOLOGIE", "Horaires de l'intervention", onBack, onBack, "RETOUR À L'ACCUEIL") {
        missionChronologyWarnings(bilan).forEach { Text(it, color = uiOrange) }
        InterventionChronologyStep.entries.forEach { step ->
            val value = step.read(bilan)
            Field(step.label, value, { onBilanChange(step.write(bilan, it)) }, placeholder = "jj/mm/aaaa hh:mm")
            // A stamped time is corrected by typing; stamping again would hide the first one.
            if (value.isBlank() && !bilan.bilanCloture) OutlinedButton(onClick = {
                onBilanChange(step.write(bilan, currentDateTime()))
            }) { TimestampNowButtonText(this) }
        }
    }
}
