/*
 * Lists the app's non-bilan routes as buttons. A tap hands the route key to onOpenSection, and
 * both back actions call onBack.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// The routes that are not a section of the bilan: service, checks, lists and settings.
private val otherModules = listOf(
    "feuille_route" to "Feuille de route",
    "service" to "Service du jour",
    "controle_materiel" to "Contrôle du matériel",
    "controle_vehicule" to "Contrôle du véhicule",
    "anomalies" to "Anomalies",
    "historique_service" to "Historique des services",
    "brouillons" to "Brouillons",
    "historique" to "Historique des bilans",
    "envois_attente" to "Centre des envois",
    "qualite" to "Qualité",
    "diagnostic" to "Diagnostic technique",
    "assistance" to "Assistance",
    "apparence" to "Apparence",
)

@Composable
fun OtherModulesScreen(
    context: Context,
    activeService: ActiveAmbuService?,
    onBack: () -> Unit,
    onOpenSection: (String) -> Unit,
) {
    // Shows the crew label when there is one. Otherwise it shows "Aucun service actif" without a
    // service, or "Service en cours" when a service has no crew label.
    FormScreen(
        "AUTRES MODULES",
        activeService?.crewLabel() ?: if (activeService == null) "Aucun service actif" else "Service en cours",
        onBack,
        onBack,
        "RETOUR À L'ACCUEIL"
    ) {
        // Buttons appear in list order, and each one passes only its route key, never its label.
        otherModules.forEach { (route, label) ->
            OutlinedButton(onClick = { onOpenSection(route) }, modifier = Modifier.fillMaxWidth()) { Text(label) }
        }
    }
}
