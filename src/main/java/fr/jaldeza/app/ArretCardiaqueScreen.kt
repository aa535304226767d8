package fr.jaldeza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun ArretCardiaqueScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    FormScreen("ARRÊT CARDIAQUE", "Horaire du massage et constatations", onBack, onBack, "RETOUR AUX CONSTANTES") {
        StampedTimeField("Heure de début du massage cardiaque", bilan.heureDebutMassageCardiaque) {
            onBilanChange(bilan.copy(heureDebutMassageCardiaque = it))
        }
        Field("Examen cardiovasculaire", bilan.cardiovasculaire, { onBilanChange(bilan.copy(cardiovasculaire = it)) }, minLines = 3)
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth()) { Text("SUIVANT : EXAMEN CLINIQUE") }
    }
}
