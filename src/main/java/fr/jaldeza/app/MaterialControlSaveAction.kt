/*
 * Builds a material control record from the form's current states and derives anomaly labels from
 * missing required items, expiry checks, failed tests and unchecked oxygen. It writes the control
 * first, then merges the new anomalies with those already stored and saves them. The last saved
 * control is updated only when both writes succeed. The status text reports a failure, no
 * deviations, or the anomaly count, and anomalies never stop the control from being saved.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.UUID

class MaterialControlSaveAction(
    private val currentServiceControl: OperationalMaterialControl?,
    private val activeService: ActiveAmbuService?,
    private val serviceUsage: Map<String, Int>,
    private val context: Context,
    private val lastSavedControl: MutableState<OperationalMaterialControl?>,
    private val vehicleLabel: MutableState<String>,
    private val registration: MutableState<String>,
    private val profile: MutableState<String>,
    private val items: MutableState<List<OperationalMaterialItem>>,
    private val oxygenAvailableVerified: MutableState<Boolean>,
    private val oxygenFlow15Verified: MutableState<Boolean>,
    private val dsaTest: MutableState<String>,
    private val electrodesExpiration: MutableState<String>,
    private val ecgTest: MutableState<String>,
    private val tabletTest: MutableState<String>,
    private val observations: MutableState<String>,
    private val validator: MutableState<String>,
    private val requiredMissing: List<OperationalMaterialItem>,
    private val status: MutableState<String>
) : () -> Unit {
  override fun invoke() {
    // Reuses the id of the current service's control, else that of the last saved one; a random
    // UUID is generated only when neither exists. Without an active service, serviceId and crew
    // become empty strings.
    val control = OperationalMaterialControl(
      id = currentServiceControl?.id ?: lastSavedControl.value?.id ?: UUID.randomUUID().toString(),
      serviceId = activeService?.id.orEmpty(),
      vehicle = vehicleLabel.value,
      registration = registration.value,
      profile = profile.value,
      crew = activeService?.crewLabel().orEmpty(),
      items = items.value,
      usageItems = serviceUsage,
      oxygenAvailable = oxygenAvailableVerified.value,
      oxygenFlow15 = oxygenFlow15Verified.value,
      dsaTest = dsaTest.value,
      electrodesExpiration = electrodesExpiration.value,
      ecgTest = ecgTest.value,
      tabletTest = tabletTest.value,
      observations = observations.value,
      savedAt = currentDateTime(),
      validatedBy = validator.value
    )
    val anomalyLabels = buildList {
      requiredMissing.forEach { add("${it.category} : ${it.label}") }
      // Expiry is checked only for items that pass both the profile filter and the needs-expiry
      // test; any state other than the three listed adds nothing.
      items.value.filter { materialExpiryToCheck(it, profile.value) && operationalItemNeedsExpiry(it) }.forEach { item ->
        when (operationalExpiryState(item.expiration)) {
          "expired" -> add("Expiration : ${item.label} expiré")
          "soon" -> add("Expiration : ${item.label} expire dans 30 jours ou moins")
          "invalid" -> add("Expiration : date invalide pour ${item.label}")
        }
      }
      if (dsaTest.value == "Anomalie") add("DSA : autotest en anomalie")
      if (ecgTest.value == "Anomalie") add("ECG : test technique en anomalie")
      if (tabletTest.value == "Anomalie") add("Tablette : autotest en anomalie")
      if (!oxygenAvailableVerified.value) add("Oxygène : disponibilité non confirmée")
      if (!oxygenFlow15Verified.value) add("Oxygène : détendeur / débilitre non vérifié")
    }
    val existingAnomalies = loadOperationalAnomalies(context)
    // Each label becomes one anomaly whose section is the text before the first colon, e.g. "DSA :
    // autotest en anomalie" gives "DSA " with its trailing space.
    val newAnomalies = anomalyLabels.map { label ->
      OperationalAnomaly(
        vehicle = control.vehicle,
        section = label.substringBefore(":"),
        title = label,
        reportedBy = validator.value
      )
    }
    // The && short-circuits: if the control fails to save, the anomalies are not written.
    val saved = saveMaterialControl(context, control) &&
      saveOperationalAnomalies(context, mergeOperationalAnomalies(existingAnomalies, newAnomalies))
    if (saved) lastSavedControl.value = control
    status.value = when {
      !saved -> "Enregistrement sécurisé impossible."
      anomalyLabels.isEmpty() -> "Contrôle enregistré : aucun écart relevé pour le référentiel sélectionné."
      else -> "Contrôle enregistré : ${anomalyLabels.size} anomalie(s) ouverte(s), sans blocage de l'activité."
    }
  }
}
