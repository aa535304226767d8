/*
 * Builds a vehicle check record from the form's state holders, stores it, and turns every item
 * left unchecked into an open anomaly that is merged into the stored anomaly list. Every
 * MutableState is read at the moment the action is invoked, so the record reflects the form as it
 * stands then. Only a fully successful save updates lastSavedControl. The PDF and upload actions
 * take that value as their snapshot. Every call ends by writing one outcome message to status.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.UUID

internal class OperationalVehicleControlSaveAction(
    private val currentServiceControl: OperationalVehicleControl?,
    private val activeService: ActiveAmbuService?,
    private val context: Context,
    private val lastSavedControl: MutableState<OperationalVehicleControl?>,
    private val vehicleLabel: MutableState<String>,
    private val registration: MutableState<String>,
    private val documents: MutableState<Boolean>,
    private val lights: MutableState<Boolean>,
    private val warningLights: MutableState<Boolean>,
    private val siren: MutableState<Boolean>,
    private val tires: MutableState<Boolean>,
    private val fuel: MutableState<Boolean>,
    private val cleanliness: MutableState<Boolean>,
    private val bodywork: MutableState<Boolean>,
    private val observations: MutableState<String>,
    private val validatedBy: MutableState<String>,
    private val status: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        // The id comes from the control being edited, else from the last saved one, so repeated
        // saves keep one id. A random UUID is drawn only when neither exists. createdAt is stamped
        // again on each save, so it marks the latest save rather than the first.
        val control = OperationalVehicleControl(
            id = currentServiceControl?.id ?: lastSavedControl.value?.id ?: UUID.randomUUID().toString(),
            serviceId = activeService?.id.orEmpty(),
            vehicle = vehicleLabel.value,
            registration = registration.value,
            ems = activeService?.crewLabel().orEmpty(),
            documents = documents.value,
            lights = lights.value,
            warningLights = warningLights.value,
            siren = siren.value,
            tires = tires.value,
            fuel = fuel.value,
            cleanliness = cleanliness.value,
            bodywork = bodywork.value,
            observations = observations.value,
            createdAt = currentDateTime(),
            validatedBy = validatedBy.value,
        )
        // Every item not checked as compliant becomes an open anomaly.
        val anomalies = listOf(
            "Documents véhicule" to documents.value,
            "Éclairage" to lights.value,
            "Feux prioritaires" to warningLights.value,
            "Avertisseur sonore" to siren.value,
            "Pneumatiques" to tires.value,
            "Carburant" to fuel.value,
            "Propreté" to cleanliness.value,
            "Carrosserie" to bodywork.value,
        ).filterNot { it.second }.map { (label, _) ->
            OperationalAnomaly(
                vehicle = control.vehicle,
                element = "Véhicule",
                problem = "$label : non conforme ou non contrôlé",
                reportedBy = validatedBy.value,
            )
        }
        // The control is written first because the anomaly write below depends on it.
        val saved = saveVehicleControl(context, control)
        // The && short-circuits, so if the control save fails the anomalies are neither loaded nor
        // written. Otherwise the new anomalies are merged with those already stored and the merged
        // list is saved.
        val registered = saved && saveOperationalAnomalies(
            context,
            mergeOperationalAnomalies(loadOperationalAnomalies(context), anomalies),
        )
        // lastSavedControl changes only when both writes succeed, so PDF and upload work from a
        // record that was fully stored.
        if (registered) lastSavedControl.value = control
        status.value = when {
            // Failure takes precedence over the anomaly count, even when the control itself was
            // saved.
            !registered -> "Enregistrement sécurisé impossible."
            // Example: with documents and fuel unchecked, two anomalies are created ("Documents
            // véhicule : non conforme ou non contrôlé" and "Carburant : …"), and the status reads
            // "Contrôle enregistré : 2 anomalie(s) ouverte(s)."
            anomalies.isEmpty() -> "Contrôle véhicule validé conforme."
            else -> "Contrôle enregistré : ${anomalies.size} anomalie(s) ouverte(s)."
        }
    }
}
