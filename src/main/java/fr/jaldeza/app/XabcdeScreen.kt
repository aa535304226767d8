package fr.jaldeza.app

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The initial assessment letter by letter; the Glasgow score joins D when scores are enabled. */
@Composable
fun XabcdeScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    scoresEnabled: Boolean,
) {
    FormScreen("XABCDE", "Évaluation initiale : choisir ce qui est constaté", onBack, onBack, "RETOUR À L'ACCUEIL") {
        xabcdeSections.forEach { section ->
            Text(section.title, color = uiText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            section.inputs.forEach { input ->
                Text(input.label, color = uiMuted, fontWeight = FontWeight.Bold)
                // XabcdeOptions picks one or two columns from the width this box measures.
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    XabcdeOptions(this, input, input.read(bilan), onBilanChange, bilan)
                }
            }
            if (section.withScores && scoresEnabled) GlasgowScoreInput(bilan, onBilanChange)
        }
    }
}
