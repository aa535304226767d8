package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * "qualite": the readiness points of the bilan saved on this tablet, each leading to the screen
 * that corrects it, and what left the tablet. It reads the saved draft, since the router gives it
 * no bilan; the shell saves every edit first.
 */
@Composable
fun QualityDashboardScreen(context: Context, onOpenSection: (String) -> Unit) {
    val bilan = remember { loadLocalDraft(context) ?: BilanData() }
    val warnings = remember { bilanReadinessWarnings(context, bilan) }
    val history = remember { bilanHistory(context) }
    val back = { onOpenSection("autres_modules") }
    FormScreen("QUALITÉ", bilanPatientLabel(bilan), back, back, "RETOUR AUX AUTRES MODULES") {
        ReferenceMessageText(if (warnings.isEmpty()) "Aucun point à revoir dans le bilan ouvert." else "${warnings.size} point(s) à revoir.")
        warnings.forEach { message ->
            val route = readinessRoute(message)
            if (route.isEmpty()) {
                Text(message, color = uiOrange)
            } else {
                OutlinedButton(onClick = { onOpenSection(route) }, modifier = Modifier.fillMaxWidth()) { MessageButtonText(message) }
            }
        }
        Text("Bilans partis de cette tablette : ${history.size}", color = uiText)
        history.groupingBy { it.outcome }.eachCount().forEach { (outcome, count) -> Text("$outcome : $count", color = uiMuted) }
    }
}
