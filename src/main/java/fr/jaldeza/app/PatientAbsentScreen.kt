package fr.jaldeza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * "patient_absent": the finding that the patient is absent or gone. While it is on, the clinical
 * checks and the ECG panels stand down; validating it stamps the time of the finding.
 */
@Composable
fun PatientAbsentScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onRouteSheetClick: () -> Unit,
) {
    val validatedAt = bilan.patientAbsentDateHeureValidation.orEmpty()
    FormScreen(
        "PATIENT ABSENT",
        if (validatedAt.isNotBlank()) "Constat validé le $validatedAt" else "Patient absent ou plus sur place à l'arrivée",
        onBack,
        onBack,
        "RETOUR AU TRANSPORT"
    ) {
        ChoiceRow("Patient absent / plus sur place", bilan.patientAbsentActif) {
            // Withdrawing the finding also withdraws its validation.
            onBilanChange(
                if (bilan.patientAbsentActif) bilan.copy(patientAbsentActif = false, patientAbsentDateHeureValidation = null)
                else bilan.copy(patientAbsentActif = true)
            )
        }
        if (bilan.patientAbsentActif && validatedAt.isBlank()) {
            Button(
                onClick = { onBilanChange(bilan.copy(patientAbsentDateHeureValidation = currentDateTime())) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("VALIDER LE CONSTAT") }
        }
        OutlinedButton(onClick = onRouteSheetClick, modifier = Modifier.fillMaxWidth()) { Text("FEUILLE DE ROUTE") }
    }
}
