/*
 * Lets the user answer one focused pathology's questions by hand, then review the text built from
 * those answers and append it to the bilan's Événement. Answers persist across recreation; the
 * draft is rebuilt by focusedPathologyDraft and handed to appendFocusedPathology together with the
 * bilan captured at review time. The pending state is tied to the mission tracking id and the
 * theme, so switching either starts from empty. The user must review before adding, and editing
 * any answer cancels the pending proposal.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FocusedPathologyScreen(
    bilan: BilanData,
    theme: String,
    onChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit
) {
    // first throws if no pathology has this id, so theme must match a known entry.
    val pathology = focusedPathologies.first { it.id == theme }

    // Click lambdas read these wrappers, so they use the latest bilan and onChange rather than the
    // values from the composition that created them.
    val currentBilan by rememberUpdatedState(bilan)
    val commitBilan by rememberUpdatedState(onChange)

    // The map is swapped for a new copy on each edit; changing it in place would not notify the
    // state holder, and the screen would not recompose.
    var answers by rememberSaveable(bilan.missionTrackingId, theme) { mutableStateOf(hashMapOf<String, String>()) }
    // The draft is held with plain remember, so it is lost on recreation, while the answers
    // survive.
    var pendingDraft by remember(bilan.missionTrackingId, theme) { mutableStateOf<String?>(null) }
    // Bilan the proposal was built from; the append is refused when it no longer matches.
    var pendingSourceBilan by remember(bilan.missionTrackingId, theme) { mutableStateOf<BilanData?>(null) }
    // An empty or blank message hides the text block further down.
    var localMessage by remember(bilan.missionTrackingId, theme) { mutableStateOf("") }

    FormScreen(
        pathology.title,
        "Recueil manuel — aucun diagnostic automatique",
        onBack,
        onBack,
        "RETOUR AUX THÈMES"
    ) {
        Text(
            "Renseigner uniquement les informations obtenues. Laisser vide ce qui n'a pas été recherché ; écrire Inconnu, Non ou Non évaluable lorsque c'est la réponse recueillie. Préciser le signe concerné plutôt qu'un Oui ou Non isolé.",
            color = uiMuted,
            fontSize = 16.sp
        )

        pathology.questions.forEach { question ->
            Field(
                label = question.label,
                value = answers[question.id] ?: "",
                onValueChange = { value ->
                    answers = HashMap(answers).also { it[question.id] = value }
                    pendingDraft = null
                    localMessage = ""
                },
                minLines = 2
            )
        }

        // Reviewing snapshots the current bilan as the source; a blank draft becomes null and
        // shows a prompt instead of a proposal.
        Button(
            onClick = {
                val draft = focusedPathologyDraft(theme, answers)
                pendingDraft = draft.ifBlank { null }
                pendingSourceBilan = currentBilan
                localMessage = if (pendingDraft == null) "Renseigner au moins une réponse avant la relecture." else ""
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
        ) {
            Text("RELIRE LA PROPOSITION")
        }

        pendingDraft?.let { draft ->
            Text("PROPOSITION À RELIRE", color = uiText, fontSize = 18.sp)
            Text(draft, color = uiText, fontSize = 16.sp)
            // Without a recorded source, the append is skipped and handled like a refused one.
            Button(
                onClick = {
                    val updatedBilan = pendingSourceBilan
                        ?.let { source -> appendFocusedPathology(currentBilan, source, draft) }
                    if (updatedBilan == null) {
                        // On refusal, the answers are kept so the user can review again against
                        // the new bilan.
                        pendingDraft = null
                        localMessage = "Le dossier ou l'événement a changé. Relire une nouvelle proposition."
                    } else {
                        commitBilan(updatedBilan)
                        // Answers are cleared only after a successful commit.
                        answers = hashMapOf()
                        pendingDraft = null
                        localMessage = "Réponses ajoutées à Événement. Elles restent modifiables dans le PLET."
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
            ) {
                Text("AJOUTER À ÉVÉNEMENT")
            }
            // Only the draft is hidden; the answers and the recorded source bilan stay until the
            // next review.
            TextButton(onClick = { pendingDraft = null }) {
                Text("Corriger", color = uiText, fontSize = 18.sp)
            }
        }

        if (localMessage.isNotBlank()) {
            Text(localMessage, color = uiText, fontSize = 16.sp)
        }

        Text(
            "Les réponses restent dans cette fiche jusqu'à la confirmation. Référence documentaire : Assurance Maladie. Ces questions ne déterminent ni diagnostic, ni traitement, ni niveau d'urgence.",
            color = uiMuted,
            fontSize = 14.sp
        )

        // Each pair is a button label and the route string passed to onNavigate.
        listOf(
            "Paramètres vitaux" to "constantes",
            "Neurologie / FAST" to "avc",
            "Événement / PLET" to "ple"
        ).forEach { (label, route) ->
            OutlinedButton(
                onClick = { onNavigate(route) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
            ) {
                Text(label)
            }
        }
    }
}
