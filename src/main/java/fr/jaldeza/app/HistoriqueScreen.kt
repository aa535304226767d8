/*
 * Lists the bilans returned by bilanHistory as cards, each with its time and outcome, patient
 * label and route. One card at a time can expand to show its synthesis. The list is read once when
 * the screen is composed and is not refreshed while the screen stays open.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** "historique": the bilans that left this tablet, newest first; one opens to its synthesis. */
@Composable
fun HistoriqueScreen(context: Context, onBack: () -> Unit) {
    val entries = remember { bilanHistory(context) }
    // Index of the expanded card, or null when none is open; since entries never changes while
    // shown, the index keeps pointing at the same bilan.
    val opened = remember { mutableStateOf<Int?>(null) }
    FormScreen("HISTORIQUE DES BILANS", "${entries.size} bilan(s) sur cette tablette", onBack, onBack, "RETOUR") {
        if (entries.isEmpty()) Text("Aucun bilan envoyé ou exporté depuis cette tablette.", color = uiMuted)
        entries.forEachIndexed { index, entry ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${entry.recordedAt} · ${entry.outcome}", color = uiBlue, fontWeight = FontWeight.Bold)
                    Text(bilanPatientLabel(entry.bilan), color = uiText, fontWeight = FontWeight.Bold)
                    // Blank fields are dropped, and the line is left out when both are blank. With
                    // only a motif set, the line shows that motif alone; with both set, it reads
                    // motif → destination.
                    listOf(entry.bilan.motif, entry.bilan.destination).filter { it.isNotBlank() }
                        .takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" → "), color = uiMuted) }
                    val shown = opened.value == index
                    // Tapping the open card closes it; tapping another moves the expansion there,
                    // so at most one synthesis is shown.
                    TextButton(onClick = { opened.value = if (shown) null else index }) {
                        Text(if (shown) "MASQUER LA SYNTHÈSE" else "VOIR LA SYNTHÈSE")
                    }
                    if (shown) bilanSynthesisBlocks(entry.bilan).forEach { block ->
                        Text(block.title.uppercase(), color = uiText, fontWeight = FontWeight.Bold)
                        block.lines.forEach { Text(it, color = uiText) }
                    }
                }
            }
        }
    }
}
