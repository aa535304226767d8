/*
 * Compose screen for writing, validating and reviewing a free-text mission report stored inside
 * the bilan. Each edit runs a transform on the latest bilan and passes the result to onChange, so
 * the caller must feed the new bilan back in for it to appear. A report is stale when its recorded
 * source hash differs from the hash of the current bilan and snapshots. A stale report cannot be
 * validated and can instead be reset. A failed transform keeps the previous bilan and shows an
 * error message.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun MissionReportScreen(
    bilan: BilanData,
    snapshots: List<VitalSnapshot>,
    onChange: (BilanData) -> Unit,
    onBack: () -> Unit
) {
    // These let apply and the click handlers work on the most recent bilan and snapshots rather
    // than on values captured in an earlier composition.
    val currentBilan by rememberUpdatedState(bilan)
    val currentSnapshots by rememberUpdatedState(snapshots)
    var status by remember { mutableStateOf("") }
    var showHistory by remember { mutableStateOf(false) }
    // On success, the transformed bilan goes to onChange and the status clears. On any exception,
    // onChange is not called and the message, or a fallback, is shown at the bottom.
    fun apply(transform: (BilanData) -> BilanData) {
        runCatching { transform(currentBilan) }
            .onSuccess { onChange(it); status = "" }
            .onFailure { status = it.message ?: "Modification non enregistrée ; version précédente conservée." }
    }
    val report = missionReportState(bilan)
    // Only an existing report can be stale.
    val stale = report != null && report.sourceHash != missionReportSourceHash(bilan, snapshots)
    FormScreen(
        "COMPTE RENDU MANUEL",
        "Saisie libre et validation pour le PDF",
        onBack,
        onBack,
        "RETOUR À LA RELECTURE DU BILAN"
    ) {
        if (report == null) {
            // The origin key exists but no report could be read, so the create button is withheld
            // to avoid overwriting the original.
            if (bilan.dataOrigins?.containsKey("internal.mission.report.v1") == true) Text(
                "Compte rendu illisible : original conservé. Les champs du bilan restent accessibles.",
                color = uiOrange
            )
            else Button(
                { apply { prepareManualMissionReport(it, currentSnapshots, currentDateTime()) } },
                Modifier.fillMaxWidth()
            ) { Text("CRÉER UN COMPTE RENDU VIDE") }
        } else {
            Text(
                if (stale) "Le bilan a changé. Relisez votre texte avant de le valider pour le PDF."
                else if (report.validatedAt.isBlank()) "Brouillon enregistré — exclu du PDF tant qu'il n'est pas validé."
                else "Validé le ${report.validatedAt} — inclus dans le PDF médical.",
                color = if (stale) uiOrange else uiMuted
            )
            OutlinedTextField(
                report.text,
                { value -> apply { editMissionReport(it, value, currentDateTime()) } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Texte libre du compte rendu") },
                minLines = 8
            )
            // Once validatedAt is set, the button stays disabled.
            Button(
                { apply { validateMissionReport(it, currentSnapshots, currentDateTime()) } },
                Modifier.fillMaxWidth(),
                enabled = !stale && report.text.isNotBlank() && report.validatedAt.isBlank()
            ) { Text("VALIDER LE COMPTE RENDU POUR LE PDF") }
            // This reuses the creation transform with the current snapshots.
            if (stale) OutlinedButton(
                { apply { prepareManualMissionReport(it, currentSnapshots, currentDateTime()) } },
                Modifier.fillMaxWidth()
            ) { Text("RÉINITIALISER COMME COMPTE RENDU VIDE") }
            TextButton({ showHistory = !showHistory }) { Text("HISTORIQUE (${report.revisions.size})") }
            // Revisions are shown in reverse list order.
            if (showHistory) report.revisions.asReversed().forEach { revision ->
                Text("${revision.at} • ${revision.kind}", color = uiMuted)
                Text(revision.text, color = uiText)
                HorizontalDivider()
            }
        }
        // The status is set only by a failed apply.
        if (status.isNotBlank()) Text(status, color = uiOrange)
    }
}
