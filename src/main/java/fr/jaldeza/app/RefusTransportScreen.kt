/*
 * Renders the transport-refusal discharge form over a BilanData that it never changes itself.
 * Every field edit and the validate and cancel buttons hand a copied BilanData to onBilanChange,
 * and the screen redraws from whatever the caller passes back. The validated state is only whether
 * refusDateHeureValidation is blank, so stamping and clearing that one field switches the whole
 * screen between its two modes.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * "refus_transport": the discharge of a patient who refuses transport. Validating it stamps the
 * time that the transport screen's label and the PDF show.
 */
@Composable
fun RefusTransportScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onPatientAbsentClick: () -> Unit,
) {
    // Blank means not validated; any non-blank text counts as validated and is shown as is in the
    // subtitle.
    val validated = bilan.refusDateHeureValidation.isNotBlank()
    FormScreen(
        "REFUS DE TRANSPORT",
        if (validated) "Décharge validée le ${bilan.refusDateHeureValidation}" else "Décharge à compléter",
        onBack,
        onBack,
        "RETOUR AU TRANSPORT"
    ) {
        Text("Le patient, informé des risques, refuse d'être transporté. La régulation est contactée avant de quitter les lieux.", color = uiText)
        Field("Régulation contactée (interlocuteur)", bilan.refusRegulationContactee) {
            onBilanChange(bilan.copy(refusRegulationContactee = it))
        }
        Field("Heure du contact avec la régulation", bilan.refusHeureRegulation) {
            onBilanChange(bilan.copy(refusHeureRegulation = it))
        }
        if (validated) {
            // Cancelling writes an empty string back, which makes validated false again and brings
            // back the validate button.
            OutlinedButton(onClick = { onBilanChange(bilan.copy(refusDateHeureValidation = "")) }, modifier = Modifier.fillMaxWidth()) {
                Text("ANNULER LA VALIDATION")
            }
        } else {
            Button(onClick = { onBilanChange(bilan.copy(refusDateHeureValidation = currentDateTime())) }, modifier = Modifier.fillMaxWidth()) {
                Text("VALIDER LA DÉCHARGE")
            }
        }
        OutlinedButton(onClick = onPatientAbsentClick, modifier = Modifier.fillMaxWidth()) { TransportAbsentLabel(bilan) }
    }
}
