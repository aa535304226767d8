/*
 * Shows the bilan's current vitals for editing and lets the crew save them as one timed reading of
 * the mission's dossier, with earlier readings listed below. The screen's state is remembered per
 * dossier key. Saving goes through recordVitalSnapshot, and the list is then read back from
 * storage.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * Pairs each value with its short label and drops blank ones; absent optional values count as
 * blank through orEmpty. For example, fc "88" and tension "120/80" with everything else blank give
 * "FC 88 · PA g. 120/80".
 */
private fun snapshotSummary(s: VitalSnapshot): String = listOf(
    "FC" to s.fc, "PA g." to s.tension, "PA d." to s.tensionDroite.orEmpty(), "SpO₂ AA" to s.spo2,
    "SpO₂ O₂" to s.spo2O2.orEmpty(), "FR" to s.fr, "T°" to s.temperature, "Gly." to s.glycemie,
    "Douleur" to s.douleur, "Glasgow" to s.glasgow.orEmpty(), "Hb" to s.hemocue, "Cétonémie" to s.cetonemie,
).filter { it.second.isNotBlank() }.joinToString(" · ") { "${it.first} ${it.second}" }

/**
 * The current vitals and the timed series already recorded for this dossier; recording stamps
 * the values shown here with the current time.
 */
@Composable
fun VitalSeriesScreen(
    context: Context,
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
) {
    val dossier = vitalDossierKey(bilan)
    // Keyed on the dossier, so a new mission number reloads the series and clears the label and
    // the status.
    var snapshots by remember(dossier) { mutableStateOf(loadVitalSnapshots(context, bilan)) }
    var label by remember(dossier) { mutableStateOf("") }
    var status by remember(dossier) { mutableStateOf("") }
    FormScreen("SÉRIE DE CONSTANTES", "Relevés horodatés du dossier", onBack, onBack, "RETOUR AUX CONSTANTES") {
        if (dossier.isBlank()) Text("Renseigner le n° de mission (écran Mission) pour horodater des relevés.", color = uiOrange)
        VitalRows(bilan, onBilanChange)
        Field("Repère du relevé", label, { label = it }, placeholder = "Ex. après oxygène, avant transport")
        // The button is disabled when there is no mission number or once the bilan is closed
        // (bilanCloture).
        Button(
            onClick = {
                if (recordVitalSnapshot(context, bilan, label, currentDateTime())) {
                    // The list is read back from storage rather than appended in memory, so it
                    // shows the stored series.
                    snapshots = loadVitalSnapshots(context, bilan)
                    label = ""
                    // On failure the label is kept, so the crew can try again without retyping it.
                    status = "Relevé enregistré."
                } else status = "Relevé non enregistré."
            },
            enabled = dossier.isNotBlank() && !bilan.bilanCloture,
            modifier = Modifier.fillMaxWidth()
        ) { Text("ENREGISTRER LE RELEVÉ") }
        if (status.isNotBlank()) Text(status, color = uiMuted)
        if (snapshots.isEmpty()) Text("Aucun relevé horodaté.", color = uiMuted)
        // Newest first: the last reading is the one the crew compares with.
        snapshots.asReversed().forEach { snapshot ->
            HorizontalDivider()
            // The time and the label are joined by " — ", and a blank part is left out.
            Text(listOf(snapshot.recordedAt, snapshot.label).filter(String::isNotBlank).joinToString(" — "), color = uiText, fontWeight = FontWeight.Bold)
            Text(snapshotSummary(snapshot), color = uiText)
        }
    }
}
