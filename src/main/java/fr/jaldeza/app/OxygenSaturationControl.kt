/*
 * Shows an oxygen-saturation entry as a full-width button whose two text lines summarise the saved
 * saturation, device and flow. Both lines take the red or orange colour when the bilan's vital
 * alert level calls for it. Tapping the button opens a dialog that edits a local
 * OxygenSaturationDraft copy. Nothing reaches the caller until Valider, which passes a non-null
 * applyTo result to onChange. The open flag and the draft are keyed on the dossier key, so
 * switching dossier resets them.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Labels offered by the Dispositif choice group in the dialog.
 */
private val oxygenDeviceChoices = listOf(
    "Lunettes nasales",
    "Masque simple",
    "Masque haute concentration",
    "BAVU + O₂",
    "Autre"
)

@Composable
fun OxygenSaturationControl(
    bilan: BilanData,
    onChange: (BilanData) -> Unit,
    initiallyOpen: Boolean = false
) {
    val dossier = synthesisDossierKey(bilan)
    // Keyed on both dossier and initiallyOpen, so a change to either re-creates the flag and the
    // dialog opens or closes again to match initiallyOpen.
    var open by remember(dossier, initiallyOpen) { mutableStateOf(initiallyOpen) }
    // The level is computed from the value saturationSousO2 returns for this bilan; any level
    // other than RED or ORANGE falls back to the normal text colour.
    val alertLevel = vitalVisualAlertLevel(bilan, VitalReference.OXYGEN_SATURATION, saturationSousO2(bilan))
    val alertColor = when (alertLevel) {
        ClinicalVigilanceLevel.RED -> uiRed
        ClinicalVigilanceLevel.ORANGE -> uiOrange
        else -> uiText
    }
    // Rebuilt from bilan on every recomposition, so the button summary always reflects saved data,
    // never unsaved dialog edits.
    val draft = OxygenSaturationDraft(bilan)
    // Blank parts are dropped before joining; e.g. saturation "94", blank device and flow "3" give
    // "94 % · 3 L/min".
    val summary = listOfNotNull(
        draft.saturation.takeIf(String::isNotBlank)?.let { "$it %" },
        draft.device.takeIf(String::isNotBlank),
        draft.flow.takeIf(String::isNotBlank)?.let { "$it L/min" }
    ).joinToString(" · ")

    OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
            Text("Saturation sous O₂", color = alertColor)
            Text(summary.ifBlank { "Saisir la saturation et le dispositif" }, color = alertColor)
        }
    }
    if (open) {
        // Remembered only while open is true, so closing the dialog discards unsaved edits and
        // reopening starts again from bilan.
        var draftState by remember(dossier) { mutableStateOf(OxygenSaturationDraft(bilan)) }
        var details by remember(dossier) { mutableStateOf(false) }
        // Re-evaluated on each edit; the single flag disables Valider, marks the SpO₂ field as an
        // error and shows the message below it.
        val invalid = !draftState.canSave(bilan)
        // Valider forwards only a non-null applyTo result but closes the dialog either way;
        // dismissing or Annuler closes without saving.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = {
                    draftState.applyTo(bilan)?.let(onChange)
                    open = false
                }, enabled = !invalid) { Text("Valider") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("Annuler") } },
            title = { Text("Saturation sous O₂") },
            text = {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedTextField(
                        value = draftState.saturation,
                        onValueChange = { draftState = draftState.copy(saturation = it) },
                        label = { Text("SpO₂ (%)") },
                        placeholder = { Text("0-100") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        isError = invalid,
                        modifier = Modifier.fillMaxWidth()
                    )
                    if (invalid) Text("Saisir un nombre entier de 0 à 100.", color = uiRed)
                    // A blank device is passed as null rather than as an empty string.
                    ChoiceGroup(
                        "Dispositif",
                        oxygenDeviceChoices,
                        draftState.device.takeIf(String::isNotBlank)
                    ) { draftState = draftState.copy(device = it) }
                    if (draftState.device.isNotBlank()) {
                        // Clearing stores a blank device, which also hides this button on the next
                        // recomposition.
                        TextButton(onClick = { draftState = draftState.copy(device = "") }) { Text("Supprimer") }
                    }
                    Field("Débit O₂ (L/min)", draftState.flow) { draftState = draftState.copy(flow = it) }

                    // details is remembered inside the open branch, so the section starts
                    // collapsed each time the dialog opens.
                    TextButton(onClick = { details = !details }) {
                        Text(if (details) "Masquer les détails" else "Autres détails d’oxygénothérapie")
                    }
                    // Collapsing only hides these fields; their draft values are kept and still go
                    // through applyTo on Valider.
                    if (details) {
                        ChoiceGroup(
                            "Oxygène administré",
                            listOf("Non", "Oui"),
                            draftState.administered.takeIf(String::isNotBlank)
                        ) { draftState = draftState.copy(administered = it) }
                        Field("Durée", draftState.duration) { draftState = draftState.copy(duration = it) }
                        Field(
                            "Motif / indication",
                            draftState.reason,
                            { draftState = draftState.copy(reason = it) },
                            minLines = 2,
                            singleLine = false
                        )
                        Field("SpO₂ avant", draftState.before) { draftState = draftState.copy(before = it) }
                    }
                }
            }
        )
    }
}
