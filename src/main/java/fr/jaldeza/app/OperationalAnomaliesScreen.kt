/*
 * Lists the saved operational anomalies and lets the crew mark one resolved. The list is loaded
 * once into remembered state. A resolve builds an updated list and saves it, and the shown list is
 * replaced only when that save succeeds, so the screen never shows a resolution that was not
 * stored. A one-line status reports the outcome of the last attempt.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The anomalies the vehicle and material checks opened, open ones first. Checks never block the
 * activity: an anomaly stays listed until the crew marks it resolved.
 */
@Composable
fun OperationalAnomaliesScreen(context: Context, onOpenService: () -> Unit) {
    // Read only on first composition; anomalies saved elsewhere are not reread while this screen
    // stays composed.
    val anomalies = remember { mutableStateOf(loadOperationalAnomalies(context)) }
    val status = remember { mutableStateOf("") }
    // Sorting on the negated flag puts false, the open ones, before true; the sort is stable, so
    // saved order is kept within each group.
    val ordered = anomalies.value.sortedBy { !it.open }
    FormScreen(
        title = "Anomalies",
        subtitle = "${anomalies.value.count { it.open }} anomalie(s) ouverte(s).",
        onBack = onOpenService,
        onBottomBack = onOpenService,
        backLabel = "RETOUR AU SERVICE",
    ) {
        if (status.value.isNotBlank()) Text(status.value, color = uiText, fontWeight = FontWeight.Bold)
        ordered.forEach { anomaly ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A blank vehicle gets a placeholder; open anomalies are drawn red, resolved
                    // ones muted.
                    Text("${anomaly.vehicle.ifBlank { "Véhicule non renseigné" }} — ${anomaly.section.trim()}", color = if (anomaly.open) uiRed else uiMuted, fontWeight = FontWeight.Bold)
                    Text(anomaly.title, color = uiText)
                    Text("Signalée le ${anomaly.createdAt}${anomaly.reportedBy.takeIf { it.isNotBlank() }?.let { " par $it" }.orEmpty()}", color = uiMuted)
                    if (anomaly.open) {
                        // Every entry with this id gets the resolution time, so entries sharing an
                        // id would be resolved together.
                        OutlinedButton(onClick = {
                            val updated = anomalies.value.map { if (it.id == anomaly.id) it.copy(resolvedAt = currentDateTime()) else it }
                            if (saveOperationalAnomalies(context, updated)) {
                                anomalies.value = updated
                                status.value = "Anomalie marquée résolue."
                            } else {
                                status.value = "Enregistrement sécurisé impossible."
                            }
                        }) { Text("MARQUER RÉSOLUE") }
                    } else {
                        Text("Résolue le ${anomaly.resolvedAt}", color = uiMuted)
                    }
                }
            }
        }
    }
}
