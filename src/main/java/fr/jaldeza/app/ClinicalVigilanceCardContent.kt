/*
 * Renders the body of one clinical vigilance alert card in Compose. It shows a header built from
 * the module and title, one bullet per reason, a fixed reading note and the recommended action,
 * then up to three optional blocks. The first is an ECG yes/no prompt for chest-pain alerts. The
 * second is a button that leads to the module. The third is a usefulness rating. Ratings are
 * written through saveAlertRatingForCase and added to the caller's ratedAlertKeys state. That
 * change flips the rating block to a confirmation line on the next recomposition.
 */
package fr.jaldeza.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * All inputs are fixed at construction except ratedAlertKeys. That MutableState belongs to the
 * caller, so a rating recorded here is also seen by any other card sharing the same state object.
 */
internal class ClinicalVigilanceCardContent(
    private val alert: ClinicalVigilanceAlert,
    private val alertBodyColor: Color,
    private val alertSecondaryColor: Color,
    private val onEcgResponse: ((String) -> Unit)?,
    private val bilan: BilanData,
    private val alertColor: Color,
    private val onNavigate: ((String) -> Unit)?,
    private val qualityReportingEntitled: Boolean,
    private val ratedAlertKeys: MutableState<Set<String>>,
    private val prefs: SharedPreferences,
    private val alertRatingCaseKey: String,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called inside a parent Column. It
     * reads alert, bilan and ratedAlertKeys again on every recomposition.
     */
    @Composable
    fun ColumnScope.Content() {
                                    Column(
                                        Modifier.padding(13.dp),
                                        verticalArrangement = Arrangement.spacedBy(5.dp)
                                    ) {
                                        // Locale.FRANCE keeps the uppercasing independent of the
                                        // device locale. For example, module "Douleur thoracique"
                                        // prints as "DOULEUR THORACIQUE — " followed by the title.
                                        Text(
                                            "${alert.module.uppercase(Locale.FRANCE)} — ${alert.title}",
                                            color = alertBodyColor,
                                            fontSize = 15.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        // An empty reasons list simply draws no bullets. The note
                                        // and the action below are still shown.
                                        alert.reasons.forEach { reason ->
                                            Text("• $reason", color = alertBodyColor, fontSize = 13.sp)
                                        }
                                        Text(
                                            "Pourquoi cette alerte : critères ci-dessus uniquement. Une donnée absente n'est pas un signe négatif ; vérifier aussi la date des mesures et leur évolution.",
                                            color = alertSecondaryColor,
                                            fontSize = 12.sp
                                        )
                                        Text(alert.action, color = alertBodyColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                        // Exact, case-sensitive match on the module string. Any
                                        // other spelling, or a null onEcgResponse, hides the whole
                                        // ECG block.
                                        if (alert.module == "Douleur thoracique" && onEcgResponse != null) {
                                            Text(
                                                "Pouvez-vous effectuer un ECG ?",
                                                color = alertBodyColor,
                                                fontSize = 14.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                            Row(
                                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                                verticalAlignment = Alignment.Top
                                            ) {
                                                // Clicking only reports "Oui" to the callback and
                                                // does not change bilan here. The green colour and
                                                // check-mark label appear only once the caller
                                                // passes a bilan whose ecgRealisationPossible is
                                                // exactly "Oui". Any other value, including null,
                                                // keeps the blue "OUI".
                                                Button(
                                                    onClick = { onEcgResponse("Oui") },
                                                    colors = ButtonDefaults.buttonColors(containerColor = if (bilan.ecgRealisationPossible == "Oui") uiGreen else uiBlue)
                                                ) { Text(if (bilan.ecgRealisationPossible == "Oui") "✅ OUI possible" else "OUI") }
                                                // Stays an outlined button in every case; only its
                                                // label reflects a stored "Non". maxLines = 2 lets
                                                // the longer label wrap.
                                                OutlinedButton(onClick = { onEcgResponse("Non") }) {
                                                    Text(if (bilan.ecgRealisationPossible == "Non") "❌ NON impossible" else "NON", maxLines = 2)
                                                }
                                            }
                                            // The warning appears only after an explicit "Non". An
                                            // unanswered question shows nothing here.
                                            if (bilan.ecgRealisationPossible == "Non") {
                                                Text(
                                                    "ECG indisponible : l'alerte reste active et la prise en charge continue.",
                                                    color = alertColor,
                                                    fontSize = 12.sp,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            }
                                        }
                                        // The string passed on carries both module and title, so
                                        // the receiver can tell apart alerts within one module.
                                        if (onNavigate != null) {
                                            OutlinedButton(onClick = {
                                                onNavigate("Vigilance clinique dynamique - ${alert.module} - ${alert.title}")
                                            }) { Text("→ Voir le module") }
                                        }
                                        // One rating per alert, keyed by module and title
                                        val ratingAlertKey = safeFileName("${alert.module}_${alert.title}")
                                        // The key depends only on module and title, so two alerts
                                        // with the same pair share one rating. Once a button adds
                                        // the key to the set, the next recomposition takes the
                                        // else branch.
                                        if (qualityReportingEntitled && ratingAlertKey !in ratedAlertKeys.value) {
                                            Text("Cette vigilance était-elle utile ?", color = alertSecondaryColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                                // Each of the three buttons saves the same key and
                                                // case key with a different rating value: "utile",
                                                // "trop_tard" or "inutile". The buttons write to
                                                // prefs first and only then mark the key as rated in
                                                // the shared state.
                                                TextButton(onClick = {
                                                    saveAlertRatingForCase(prefs, ratingAlertKey, "utile", alert.module, alert.title, alertRatingCaseKey)
                                                    ratedAlertKeys.value = ratedAlertKeys.value + ratingAlertKey
                                                }) { Text("Utile") }
                                                TextButton(onClick = {
                                                    saveAlertRatingForCase(prefs, ratingAlertKey, "trop_tard", alert.module, alert.title, alertRatingCaseKey)
                                                    ratedAlertKeys.value = ratedAlertKeys.value + ratingAlertKey
                                                }) { Text("Trop tard") }
                                                TextButton(onClick = {
                                                    saveAlertRatingForCase(prefs, ratingAlertKey, "inutile", alert.module, alert.title, alertRatingCaseKey)
                                                    ratedAlertKeys.value = ratedAlertKeys.value + ratingAlertKey
                                                }) { Text("Non utile") }
                                            }
                                        } else if (qualityReportingEntitled) {
                                            // Reached only when reporting is entitled and this key
                                            // is already rated. Without entitlement, no rating
                                            // text or buttons appear at all.
                                            Text("Retour enregistré pour amélioration supervisée.", color = uiGreen, fontSize = 11.sp)
                                        }
                                    }
    }
}
