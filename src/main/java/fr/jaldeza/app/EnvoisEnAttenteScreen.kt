/*
 * Lists the sends kept after a network failure and lets each one be viewed, sent again or removed.
 * The list is read once when the screen is first composed, and is read again only after a resend
 * finishes. status holds the last outcome line, and sending holds the id of the entry being
 * resent. A resend runs on its own thread, and its result is applied back through updateUi.
 */
package fr.jaldeza.app

import android.app.AlertDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.concurrent.thread

/** "Centre des envois": the sends kept after a network failure, to view, send again or remove. */
@Composable
fun EnvoisEnAttenteScreen(context: Context, onBack: () -> Unit) {
    // Read only on first composition; EnvoiRemoveListener is handed this same state.
    val entries = remember { mutableStateOf(readPending(context)) }
    val status = remember { mutableStateOf("") }
    // Null when no resend is running. While it holds an id, every RENVOYER button is disabled, so
    // only one resend runs at a time and only that entry's button reads ENVOI....
    val sending = remember { mutableStateOf<String?>(null) }
    FormScreen(
        title = "Centre des envois",
        subtitle = if (entries.value.isEmpty()) "Aucun envoi en attente." else "${entries.value.size} envoi(s) en attente.",
        onBack = onBack,
        onBottomBack = onBack,
        backLabel = "RETOUR",
    ) {
        // Hidden while blank, which is its value when the screen opens.
        if (status.value.isNotBlank()) Text(status.value, color = uiText, fontWeight = FontWeight.Bold)
        entries.value.forEach { entry ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(entry.label, color = uiText, fontWeight = FontWeight.Bold)
                    Text("Conservé le ${entry.queuedAt}", color = uiMuted)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = EnvoiPreviewClick(this@FormScreen, context, entry, status)) { Text("Voir") }
                        Button(
                            onClick = {
                                sending.value = entry.id
                                status.value = "Nouvel envoi en cours..."
                                thread(name = "jaldeza-pending-resend") {
                                    val result = resendPending(context, entry)
                                    // Clears sending first so the buttons come back, then reports
                                    // the outcome. It then re-reads the list so the cards match
                                    // whatever resendPending left in the queue.
                                    updateUi(context) {
                                        sending.value = null
                                        status.value = if (result.success) "Envoi reçu par le serveur." else "Envoi impossible : ${result.message}"
                                        refreshEnvoisEnAttente(context, entries)
                                    }
                                }
                            },
                            enabled = sending.value == null,
                        ) { Text(if (sending.value == entry.id) "ENVOI..." else "RENVOYER") }
                        // Removal asks for confirmation first; Annuler has no listener, so it only
                        // closes the dialog.
                        TextButton(onClick = {
                            AlertDialog.Builder(context)
                                .setTitle("Retirer cet envoi ?")
                                .setMessage("Le PDF conservé sera supprimé de la tablette sans être envoyé.")
                                .setNegativeButton("Annuler", null)
                                .setPositiveButton("Retirer", EnvoiRemoveListener(context, entry, status, entries))
                                .show()
                        }) { Text("Retirer", color = uiRed) }
                    }
                }
            }
        }
    }
}
