package fr.jaldeza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The mission itself: its number (the dossier the vitals series, photos and documents hang
 * on), date, crew, reason, and whether the SAMU regulation was informed.
 */
@Composable
fun MissionScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onChronologyStep: () -> Unit,
) {
    FormScreen("MISSION", "Numéro, date, équipage et motif", onBack, onBack, "RETOUR À L'ACCUEIL") {
        Field("N° de mission", bilan.missionTrackingId, { onBilanChange(bilan.copy(missionTrackingId = it)) })
        Field("Date", bilan.date, { onBilanChange(bilan.copy(date = it)) }, placeholder = "jj/mm/aaaa")
        Field("Équipage", bilan.equipage, { onBilanChange(bilan.copy(equipage = it)) })
        Field("Motif d'intervention", bilan.motif, { onBilanChange(bilan.copy(motif = it)) }, minLines = 2)
        ChoiceRow("Transmission à la régulation SAMU", bilan.transmissionRegulationSamu) {
            onBilanChange(bilan.copy(transmissionRegulationSamu = !bilan.transmissionRegulationSamu))
        }
        if (bilan.transmissionRegulationSamu) Field(
            "Heure de transmission",
            bilan.heureTransmissionRegulationSamu,
            { onBilanChange(bilan.copy(heureTransmissionRegulationSamu = it)) },
            placeholder = "hh:mm"
        )
        // The shell hands the chronology step here: it stamps the next step and may open its screen.
        val nextStep = nextInterventionChronologyStep(bilan)
        if (nextStep != null && !bilan.bilanCloture) Button(onClick = onChronologyStep, modifier = Modifier.fillMaxWidth()) {
            Text("HORODATER : ${nextStep.buttonLabel}")
        }
    }
}
