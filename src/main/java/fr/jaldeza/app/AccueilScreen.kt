package fr.jaldeza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Route and label of each section of the bilan, in the order a mission usually fills them.
private val accueilSections = listOf(
    "patient" to "Patient",
    "mission" to "Mission",
    "xabcde" to "XABCDE",
    "constantes" to "Constantes",
    "oxygenotherapie" to "Oxygénothérapie",
    "examen" to "Examen clinique",
    "avc" to "AVC",
    "convulsions" to "Convulsions",
    "arret_cardiaque" to "Arrêt cardiaque",
    "traumatisme" to "Traumatisme",
    "materiel" to "Matériel",
    "ple" to "PLE",
    "ts" to "TS / intoxication",
    "obstetrique" to "Obstétrique",
    "photos" to "Photos et ECG",
    "chronologie_detail" to "Chronologie",
    "transport" to "Transport",
    "synthese" to "Synthèse",
    "signature" to "Signature",
    "export" to "Export et envoi",
    "compte_rendu" to "Compte rendu",
)

/**
 * Home ("accueil"): the sections of the open bilan and the day's service. The page chrome scrolls
 * with this list, through LocalScrollablePageHeader.
 */
@Composable
fun AccueilScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onOpenSection: (String) -> Unit,
    activeService: ActiveAmbuService?,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        LocalScrollablePageHeader.current?.invoke()
        Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        activeService?.crewLabel() ?: if (activeService == null) "Aucun service actif" else "Service en cours",
                        color = if (activeService == null) uiOrange else uiText,
                        modifier = Modifier.weight(1f)
                    )
                    OutlinedButton(onClick = { onOpenSection("service") }) { Text("SERVICE") }
                }
            }
            Text("BILAN EN COURS", color = uiText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (bilan.bilanCloture) Text("Bilan clôturé : consultation seulement.", color = uiMuted)
            // Two tiles per row; an odd last tile keeps half the width.
            accueilSections.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    pair.forEach { (route, label) ->
                        Button(onClick = { onOpenSection(route) }, modifier = Modifier.weight(1f)) { Text(label) }
                    }
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
            OutlinedButton(onClick = { onOpenSection("autres_modules") }, modifier = Modifier.fillMaxWidth()) {
                Text("AUTRES MODULES")
            }
        }
    }
}
