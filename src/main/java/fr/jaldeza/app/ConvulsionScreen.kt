/*
 * Shows the convulsion step of the bilan: the seizure onset time and the neurological exam. Each
 * edit builds a whole new bilan and passes it up through onBilanChange, and the caller decides
 * what is saved and shown.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun ConvulsionScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // With no convulsion record yet, defaults stand in, so the first time entered creates the
    // record.
    val details = bilan.convulsion ?: ConvulsionDetails()
    FormScreen("CONVULSIONS", "Début de la crise et état neurologique", onBack, onBack, "RETOUR À L'AVC") {
        StampedTimeField("Heure de début de la crise", details.heureDebut) {
            onBilanChange(bilan.copy(convulsion = details.copy(heureDebut = it)))
        }
        Field("Examen neurologique", bilan.neurologique, { onBilanChange(bilan.copy(neurologique = it)) }, minLines = 3)
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth()) { Text("SUIVANT : EXAMEN CLINIQUE") }
    }
}
