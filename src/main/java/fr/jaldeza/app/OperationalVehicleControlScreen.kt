/*
 * Builds the vehicle check form. It reloads the newest check of the same vehicle for the active
 * service and seeds one Boolean state per inspected point, plus labels and text fields, from that
 * check or from defaults. All states go positionally to the save action, and the PDF and upload
 * actions stay disabled until lastSavedControl holds a check.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The vehicle check of the active service: eight items ticked when compliant. An unticked item
 * opens an anomaly; the check never blocks the service. Saved, it combines with the material
 * check of the same vehicle into one PDF and one upload.
 */
@Composable
fun OperationalVehicleControlScreen(context: Context, activeService: ActiveAmbuService?, onOpenService: () -> Unit) {
    val serviceVehicle = activeService?.vehicle ?: ServiceVehicle()
    // Only this lookup is keyed on the service id; the states below are remembered without a key
    // and keep the crew's input across recompositions.
    val currentServiceControl = remember(activeService?.id) {
        activeService?.let { latestVehicleControlFor(context, serviceVehicle.displayName(), serviceVehicle.immatriculation, it.id) }
    }
    // Each call reads one field from the reloaded check, or gives false when there is none. It is
    // only called inside remember, so each state is created once.
    fun flag(value: OperationalVehicleControl.() -> Boolean) = mutableStateOf(currentServiceControl?.let(value) ?: false)
    val vehicleLabel = remember { mutableStateOf(currentServiceControl?.vehicle ?: serviceVehicle.displayName()) }
    val registration = remember { mutableStateOf(currentServiceControl?.registration ?: serviceVehicle.immatriculation) }
    // Every point starts unticked on a new check, and each point still false counts as an issue in
    // vehicleControlIssueCount.
    val documents = remember { flag { documents } }
    val lights = remember { flag { lights } }
    val warningLights = remember { flag { warningLights } }
    val siren = remember { flag { siren } }
    val tires = remember { flag { tires } }
    val fuel = remember { flag { fuel } }
    val cleanliness = remember { flag { cleanliness } }
    val bodywork = remember { flag { bodywork } }
    val observations = remember { mutableStateOf(currentServiceControl?.observations.orEmpty()) }
    val validatedBy = remember { mutableStateOf(currentServiceControl?.validatedBy.orEmpty()) }
    val lastSavedControl = remember { mutableStateOf(currentServiceControl) }
    val status = remember { mutableStateOf("") }
    val pdfInProgress = remember { mutableStateOf(false) }
    val uploadInProgress = remember { mutableStateOf(false) }

    // Both the top and bottom back actions return to the service screen.
    FormScreen(
        title = "Contrôle véhicule",
        subtitle = activeService?.let { "Service du ${it.startedAt} — ${it.crewLabel().orEmpty()}" } ?: "Aucun service actif : le contrôle ne sera rattaché à aucun service.",
        onBack = onOpenService,
        onBottomBack = onOpenService,
        backLabel = "RETOUR AU SERVICE",
    ) {
        // Composable classes are called, not passed: the Compose compiler does not lower them to slots.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) { OperationalVehicleFormRow(vehicleLabel, registration)(this) }
        Text("Cochez chaque point conforme.", color = uiMuted)
        // Each label is paired with the state it flips. Reordering the pairs changes only the
        // display order, but swapping a state between labels would store ticks in the wrong field.
        listOf(
            "Documents véhicule" to documents, "Éclairage" to lights, "Feux prioritaires" to warningLights,
            "Avertisseur sonore" to siren, "Pneumatiques" to tires, "Carburant" to fuel,
            "Propreté" to cleanliness, "Carrosserie" to bodywork,
        ).forEach { (label, state: MutableState<Boolean>) -> ChoiceRow(label, state.value) { state.value = !state.value } }
        Field("Observations", observations.value, ObservationsChange(observations), minLines = 2)
        Field("Contrôle validé par", validatedBy.value, ValidatorChange(validatedBy))
        // The arguments are positional, so the eight flags must stay in this order, the one the
        // action expects.
        Button(
            onClick = OperationalVehicleControlSaveAction(
                currentServiceControl, activeService, context, lastSavedControl, vehicleLabel, registration, documents, lights,
                warningLights, siren, tires, fuel, cleanliness, bodywork, observations, validatedBy, status,
            ),
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        ) { Text("VALIDER LE CONTRÔLE VÉHICULE", fontWeight = FontWeight.Bold) }
        if (status.value.isNotBlank()) Text(status.value, color = uiText, fontWeight = FontWeight.Bold)
        // Shows createdAt of the reloaded or newly saved check.
        lastSavedControl.value?.let { saved -> Text("Dernier contrôle enregistré le ${saved.createdAt}", color = uiMuted) }
        OutlinedButton(
            onClick = OperationalVehiclePdfAction(context, lastSavedControl, status, pdfInProgress, this),
            enabled = lastSavedControl.value != null && !pdfInProgress.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("PDF CONTRÔLE MATÉRIEL + VÉHICULE") }
        // The button is disabled while an upload is running, so it cannot be started twice.
        Button(
            onClick = OperationalVehicleUploadStartAction(context, lastSavedControl, status, uploadInProgress),
            enabled = lastSavedControl.value != null && !uploadInProgress.value,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        ) { BureauSendLabel(uploadInProgress) }
    }
}
