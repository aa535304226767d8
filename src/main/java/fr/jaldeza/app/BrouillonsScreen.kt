package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private fun draftSummary(b: BilanData): String =
    listOf(b.date, b.motif, if (b.bilanCloture) "clôturé" else "").filter { it.isNotBlank() }.joinToString(" · ")
        .ifEmpty { "Bilan sans date ni motif" }

@Composable
private fun DraftCard(bilan: BilanData, heading: String, action: String, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (heading.isNotEmpty()) Text(heading, color = uiBlue, fontWeight = FontWeight.Bold)
            Text(bilanPatientLabel(bilan), color = uiText, fontWeight = FontWeight.Bold)
            Text(draftSummary(bilan), color = uiMuted)
            OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(action) }
        }
    }
}

/**
 * "brouillons": the open bilan and the drafts set aside on this tablet. Whatever replaces the open
 * bilan (a new patient, another draft) first sets it aside, so no draft is lost in the switch.
 */
@Composable
fun BrouillonsScreen(
    context: Context,
    onNewPatient: () -> Unit,
    onOpenDraft: (BilanData) -> Unit,
    onBack: () -> Unit,
) {
    val open = remember { loadLocalDraft(context)?.takeIf { !it.isEmptyBilan() } }
    val archived = remember { archivedDrafts(context) }
    val status = remember { mutableStateOf("") }
    val refused = "Le bilan ouvert n'a pas pu être conservé : il reste ouvert."
    FormScreen("BROUILLONS", "Bilans conservés sur cette tablette", onBack, onBack, "RETOUR À L'ACCUEIL") {
        Button(
            // The new bilan's route leaves this screen: the message is seen only when the open one was not kept.
            onClick = { onNewPatient(); status.value = refused },
            modifier = Modifier.fillMaxWidth()
        ) { Text("NOUVEAU PATIENT") }
        if (status.value.isNotEmpty()) Text(status.value, color = uiRed)
        open?.let { DraftCard(it, "BILAN OUVERT", "REPRENDRE") { onOpenDraft(it) } }
        if (archived.isEmpty()) Text("Aucun autre brouillon conservé.", color = uiMuted)
        archived.forEach { draft ->
            DraftCard(draft.bilan, "", "OUVRIR CE BROUILLON") {
                if (!archiveDraft(context, open)) {
                    status.value = refused
                } else {
                    onOpenDraft(draft.bilan)
                    // The copy set aside goes only once the draft really is the open one.
                    if (loadLocalDraft(context) == draft.bilan) draft.file.delete()
                }
            }
        }
    }
}
