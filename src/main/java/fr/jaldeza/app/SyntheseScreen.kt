/*
 * Shows the bilan as titled cards built by bilanSynthesisBlocks, in two screens. The full
 * synthesis adds the signature state and buttons toward signature and export. The SAMU view asks
 * for the blocks with administrative = false and offers only a way back to editing. Both screens
 * hand onBack to FormScreen in both callback slots, so the bottom button goes back like the top
 * one.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ColumnScope.SynthesisBlocks(blocks: List<SynthesisBlock>) {
    // An empty list shows only this muted line, since the forEach below then draws no card.
    if (blocks.isEmpty()) Text("Aucune donnée saisie dans le bilan.", color = uiMuted)
    blocks.forEach { block ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(block.title.uppercase(), color = uiText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                block.lines.forEach { Text(it, color = uiText) }
            }
        }
    }
}

/** "synthese": the whole bilan as recorded, before it is signed and exported. */
@Composable
fun SyntheseScreen(
    bilan: BilanData,
    onBack: () -> Unit,
    onExportClick: () -> Unit,
    onSignatureClick: () -> Unit,
) {
    // onBack fills the next slot too, so "RETOUR À L'ACCUEIL" behaves exactly like the back
    // action.
    FormScreen("SYNTHÈSE", bilanPatientLabel(bilan), onBack, onBack, "RETOUR À L'ACCUEIL") {
        SynthesisBlocks(bilanSynthesisBlocks(bilan))
        // bilanSignature is read twice, for the text and for the colour. A null result means
        // unsigned, shown in orange; otherwise the signing time is shown in green.
        Text(
            bilanSignature(bilan)?.let { "Signé le ${it.signedAt}" } ?: "Bilan non signé.",
            color = if (bilanSignature(bilan) == null) uiOrange else uiGreen
        )
        OutlinedButton(onClick = onSignatureClick, modifier = Modifier.fillMaxWidth()) { Text("SIGNATURE") }
        Button(onClick = onExportClick, modifier = Modifier.fillMaxWidth()) { Text("EXPORT ET ENVOI") }
    }
}

/** Older router ("synthese_samu"): the clinical facts only, as read to the SAMU regulation. */
@Composable
fun SamuFactualSummaryScreen(bilan: BilanData, onBack: () -> Unit, onChange: () -> Unit) {
    FormScreen("SYNTHÈSE FACTUELLE SAMU", "Faits relevés, sans identité ni interprétation.", onBack, onBack, "RETOUR") {
        // administrative = false asks for the blocks without the identity part that the subtitle
        // says this summary leaves out.
        SynthesisBlocks(bilanSynthesisBlocks(bilan, administrative = false))
        OutlinedButton(onClick = onChange, modifier = Modifier.fillMaxWidth()) { Text("MODIFIER LE BILAN") }
    }
}
