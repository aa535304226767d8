package fr.jaldeza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private val transportPositions = listOf("Allongé", "Demi-assis", "Assis", "PLS", "Décubitus latéral gauche")

/**
 * "transport": where the patient goes and how, with what the regulation said; a refusal or an
 * absent patient each has its own screen, reached from the buttons below.
 */
@Composable
fun TransportScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onRefusClick: () -> Unit,
    onRouteSheetClick: () -> Unit,
    onPatientAbsentClick: () -> Unit,
) {
    FormScreen("TRANSPORT", bilanPatientLabel(bilan), onBack, onBack, "RETOUR") {
        Field("Destination", bilan.destination) { onBilanChange(bilan.copy(destination = it)) }
        ChoiceGroup("Position de transport", transportPositions, bilan.positionTransport.ifBlank { null }) {
            onBilanChange(bilan.copy(positionTransport = it))
        }
        ChoiceRow("Bilan transmis à la régulation SAMU", bilan.transmissionRegulationSamu) {
            // Ticking it stamps the time once; unticking keeps a time the crew may have corrected.
            val sent = !bilan.transmissionRegulationSamu
            onBilanChange(bilan.copy(
                transmissionRegulationSamu = sent,
                heureTransmissionRegulationSamu = bilan.heureTransmissionRegulationSamu.ifBlank { if (sent) currentDateTime() else "" },
            ))
        }
        Field("Heure de transmission", bilan.heureTransmissionRegulationSamu) {
            onBilanChange(bilan.copy(heureTransmissionRegulationSamu = it))
        }
        Field("Évolution / avis médical", bilan.observationsAvisMedical, { onBilanChange(bilan.copy(observationsAvisMedical = it)) }, minLines = 3)
        OutlinedButton(onClick = onRefusClick, modifier = Modifier.fillMaxWidth()) { TransportRefusalLabel(bilan) }
        OutlinedButton(onClick = onPatientAbsentClick, modifier = Modifier.fillMaxWidth()) { TransportAbsentLabel(bilan) }
        OutlinedButton(onClick = onRouteSheetClick, modifier = Modifier.fillMaxWidth()) { Text("FEUILLE DE ROUTE") }
    }
}
