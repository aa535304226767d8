/*
 * Lets a clinical synthesis text be pasted, dictated or typed, then passed to a caller-supplied
 * handler for the bilan, with the outcome shown as a French status line. PletSynthesisTabs
 * switches between the PLET and synthesis views, and PletSynthesisPanel edits the shared
 * PletSynthesisInput. Both text and status live in that holder, so every edit, paste or dictation
 * result clears the previous status message.
 */
package fr.jaldeza.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun PletSynthesisTabs(showSynthesis: Boolean, onSelect: (Boolean) -> Unit) {
    // Index 1 is the synthesis tab, so onSelect receives true only when that tab is clicked.
    TabRow(selectedTabIndex = if (showSynthesis) 1 else 0) {
        repeat(2) { index ->
            Tab(selected = showSynthesis == (index == 1), onClick = { onSelect(index == 1) }, text = { Text(if (index == 0) "PLET" else "Synthèse") })
        }
    }
}

@Composable
fun PletSynthesisPanel(bilan: BilanData, input: PletSynthesisInput, onDispatch: (BilanData, SynthesisDispatch) -> SynthesisResult) {
    val context = LocalContext.current
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Computed on each composition; it gates pasting, dispatch, dictation and editing together.
    val dispatchAllowed = canDispatchSynthesis(bilan)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(onClick = {
            val collected = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
            if (!collected.isNullOrBlank()) {
                input.text = collected
                input.status = ""
            } else input.status = "Le presse-papiers ne contient pas de texte."
        }, enabled = dispatchAllowed) { Text("Coller") }
        Button(onClick = {
            input.status = when (onDispatch(bilan, dispatchSynthesis(input.text))) {
                SynthesisResult.ADDED -> "Informations ajoutées au PLET."
                SynthesisResult.NO_CHANGE -> "Les informations reconnues figurent déjà dans le PLET."
                SynthesisResult.UNRECOGNIZED -> "Aucune information n’a pu être classée."
                SynthesisResult.DOSSIER_CHANGED -> "Le dossier actif a changé."
                SynthesisResult.SAVE_FAILED -> "Enregistrement impossible. Le bilan a été conservé."
            }
        }, enabled = dispatchAllowed && input.text.isNotBlank()) { Text("Ajouter dans PLET") }
        // The check uses isNotEmpty, so whitespace-only text can still be cleared even though
        // Ajouter stays disabled for it.
        OutlinedButton(onClick = { input.text = ""; input.status = "" }, enabled = input.text.isNotEmpty()) { Text("Effacer") }
    }
    // Keying on the dossier restarts the dictation state whenever the active dossier changes.
    if (dispatchAllowed) key(synthesisDossierKey(bilan)) {
        LocalBilanDictation(bilan.missionTrackingId.orEmpty(), onConfirmed = {
            input.text = listOf(input.text, it.trim()).filter { part -> part.isNotBlank() }.joinToString("\n")
            input.status = ""
        })
    }
    if (input.status.isNotEmpty()) Text(input.status)
    OutlinedTextField(input.text, { input.text = it; input.status = "" }, Modifier.fillMaxWidth(), enabled = dispatchAllowed, label = { Text("Synthèse clinique") }, keyboardOptions = KeyboardOptions(autoCorrectEnabled = false), maxLines = 14, minLines = 7)
}
