/*
 * Shows the export step of a bilan: its reference, the readiness warnings, and three actions that
 * build a PDF or send the bilan on a background thread. Each action goes through start, which
 * marks the screen busy, sets the status line and snapshots the current bilan with its validated
 * mission report. start then runs the task built from them on a new thread. busy disables all
 * three actions until it is cleared.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import kotlin.concurrent.thread

/**
 * "export": the bilan as a PDF, to check, share or send. The readiness points are shown first; the
 * ones a screen corrects lead there. They do not block: their messages say what the PDF leaves out.
 */
@Composable
fun ExportScreen(
    context: Context,
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onOpenCompteRendu: () -> Unit,
    onBack: () -> Unit,
    onSendSuccessMessage: (String) -> Unit,
    draftGeneration: Long,
    onOpenDrafts: () -> Unit,
) {
    // Lets start, called later from a click, read the bilan of the latest composition rather than
    // the one captured when the lambda was made.
    val latest = rememberUpdatedState(bilan)
    // Keyed on bilan: any change to the bilan recomputes the warnings, so points hidden with
    // MASQUER come back after an edit.
    val correctionMessages = remember(bilan) { mutableStateOf(bilanReadinessWarnings(context, bilan)) }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    // The only correction reachable from here is the mission report; the others are read on their screens.
    val onNavigate: (String) -> Unit = { route -> if (route == "compte_rendu") onOpenCompteRendu() }
    // The snapshot and report are taken before the thread starts, so the task works on one fixed
    // bilan even if it is edited meanwhile; task returns the block the thread runs.
    val start: (String, (BilanData, String?) -> () -> Unit) -> Unit = { message, task ->
        busy.value = true
        status.value = message
        val exported = latest.value
        val report = validatedMissionReport(context, exported)
        thread(name = "jaldeza-bilan-export", block = task(exported, report))
    }
    FormScreen("EXPORT ET ENVOI", bilanPatientLabel(bilan), onBack, onBack, "RETOUR À LA SYNTHÈSE") {
        ReferenceMessageText("Référence du bilan : ${bilan.missionTrackingId.ifBlank { "non attribuée" }}")
        if (bilan.bilanCloture) Text("Bilan clôturé : il a déjà été partagé ou envoyé.", color = uiMuted)
        // Only a point whose route is compte_rendu becomes a button; the rest stay plain orange
        // text, matching onNavigate, which ignores every other route.
        correctionMessages.value.forEach { message ->
            if (readinessRoute(message) == "compte_rendu") {
                OutlinedButton(onClick = clearThenNavigate(onNavigate, message, correctionMessages), modifier = Modifier.fillMaxWidth()) {
                    MessageButtonText(message)
                }
            } else {
                Text(message, color = uiOrange)
            }
        }
        if (correctionMessages.value.isNotEmpty()) {
            TextButton(onClick = correctionResetHandler(correctionMessages)) { Text("MASQUER CES POINTS") }
        }
        OutlinedButton(
            onClick = { start("Création du PDF…") { b, r -> BilanPdfTask(context, b, r, false, latest, draftGeneration, onBilanChange, busy, status) } },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth()
        ) { PreviewPdfBeforeSendingButtonText(this) }
        // Same task as the preview button, differing only in the fourth argument: true here, false
        // above.
        OutlinedButton(
            onClick = { start("Création du PDF…") { b, r -> BilanPdfTask(context, b, r, true, latest, draftGeneration, onBilanChange, busy, status) } },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("PARTAGER LE PDF") }
        Button(
            onClick = {
                start("Envoi du bilan…") { b, r ->
                    SendBilanTask(context, b, r, latest, draftGeneration, onBilanChange, onSendSuccessMessage, busy, status)
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("ENVOYER LE BILAN") }
        // Shown only while non-empty; start sets it, and each task is handed the same state.
        if (status.value.isNotEmpty()) Text(status.value, color = uiText)
        OutlinedButton(onClick = onOpenCompteRendu, modifier = Modifier.fillMaxWidth()) { Text("COMPTE RENDU DE MISSION") }
        OutlinedButton(onClick = onOpenDrafts, modifier = Modifier.fillMaxWidth()) { Text("BROUILLONS") }
    }
}
