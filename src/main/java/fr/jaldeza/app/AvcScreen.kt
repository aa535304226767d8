package fr.jaldeza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

// FAST signs, kept in avcTest joined like the XABCDE chips.
private val fastSigns = listOf("Asymétrie du visage", "Déficit d'un bras", "Trouble de la parole")

@Composable
fun AvcScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    val signs = bilan.avcTest.split(" • ").map(String::trim).filter(String::isNotBlank)
    FormScreen("AVC", "Repérage FAST et heure de début des signes", onBack, onBack, "RETOUR AUX CONSTANTES") {
        // The onset time decides the stroke pathway, so it comes first.
        StampedTimeField("Heure de début des signes", bilan.avcHeureDebut) { onBilanChange(bilan.copy(avcHeureDebut = it)) }
        Text("Signes FAST constatés", color = uiText, fontWeight = FontWeight.Bold)
        fastSigns.forEach { sign ->
            ChoiceRow(sign, sign in signs) {
                val next = if (sign in signs) signs - sign else signs + sign
                onBilanChange(bilan.copy(avcTest = next.joinToString(" • ")))
            }
        }
        Field("Motricité", bilan.motricite, { onBilanChange(bilan.copy(motricite = it)) }, minLines = 2)
        Field("Sensibilité", bilan.sensibilite, { onBilanChange(bilan.copy(sensibilite = it)) }, minLines = 2)
        Field("Examen neurologique", bilan.neurologique, { onBilanChange(bilan.copy(neurologique = it)) }, minLines = 3)
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth()) { Text("SUIVANT : CONVULSIONS") }
    }
}
