/*
 * Renders the body of one clinical vigilance alert card: a title line, one bullet per
 * justification criterion, a fixed caveat, the recommended action, optional context and
 * documentary reference, an ECG yes/no prompt for the chest-pain module, a navigation button and a
 * usefulness-rating row. The class only holds its constructor inputs, and Content reads them again
 * on each recomposition. ECG answers and navigation leave through the two nullable callbacks. A
 * rating tap stores a value in SharedPreferences and adds the alert's key to the shared
 * ratedAlertKeys state, which swaps the rating row for a confirmation line on the next
 * recomposition.
 */
package fr.jaldeza.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * ratedAlertKeys is shared, caller-owned state, so ratings survive this object being rebuilt. The
 * two callbacks are nullable, and a null callback hides the controls that would call it.
 */
internal class AlertCardContent(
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
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // The module is uppercased with the French locale, so module "Douleur thoracique"
            // gives a title line starting with "DOULEUR THORACIQUE —".
            Text(
                "${alert.module.uppercase(Locale.FRANCE)} — ${alert.title}",
                color = alertBodyColor,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp
            )

            // Each justification string becomes its own bullet line, and an empty list shows no
            // bullets while the caveat below still appears.
            alert.currentJustification.forEach { detail ->
                Text(
                    "• $detail",
                    color = alertBodyColor,
                    fontSize = 13.sp
                )
            }

            Text(
                "Pourquoi cette alerte : critères ci-dessus uniquement. Une donnée absente n'est pas un signe négatif ; vérifier aussi la date des mesures et leur évolution.",
                color = alertSecondaryColor,
                fontSize = 12.sp
            )

            Text(
                alert.action,
                color = alertBodyColor,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )

            // Le contexte est affiché à part, séparé des critères de l'alerte.
            if (alert.contextReasons.isNotEmpty()) {
                Text(
                    "CONTEXTE — antécédents, traitements ou profil",
                    color = alertSecondaryColor,
                    fontWeight = FontWeight.Bold,
                    fontSize = 12.sp
                )
                Text(
                    "Ces informations complètent l'évaluation ; elles ne suffisent pas à elles seules à confirmer une urgence.",
                    color = alertSecondaryColor,
                    fontSize = 12.sp
                )
                alert.contextReasons.forEach { reason ->
                    Text("• $reason", color = alertSecondaryColor, fontSize = 12.sp)
                }
            }

            // With no reference nothing is drawn, and the source address is shown as plain text in
            // a smaller font.
            alert.reference?.let { reference ->
                Text(
                    "Repère documentaire : ${reference.sourceLabel} · vérifié le ${reference.checkedOn}.",
                    color = alertSecondaryColor,
                    fontSize = 12.sp
                )
                Text(
                    reference.sourceUrl,
                    color = alertSecondaryColor,
                    fontSize = 11.sp
                )
            }

            // The prompt needs an exact match on this module string and a non-null callback, so a
            // module spelled any other way never shows it.
            if (alert.module == "Douleur thoracique" && onEcgResponse != null) {
                Text(
                    "Pouvez-vous effectuer un ECG ?",
                    color = alertBodyColor,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // remember keyed on the callback keeps the same click lambda across
                    // recompositions until the callback changes. The button turns green with a
                    // check mark only once the stored answer is "Oui", and is blue otherwise.
                    Button(
                        onClick = remember(onEcgResponse) { { onEcgResponse("Oui") } },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (bilan.ecgRealisationPossible == "Oui") uiGreen else uiBlue,
                            contentColor = readableContentColor(if (bilan.ecgRealisationPossible == "Oui") uiGreen else uiBlue)
                        )
                    ) {
                        Text(if (bilan.ecgRealisationPossible == "Oui") "✓ Oui" else "Oui")
                    }
                    OutlinedButton(
                        onClick = remember(onEcgResponse) { { onEcgResponse("Non") } }
                    ) {
                        Text(if (bilan.ecgRealisationPossible == "Non") "✓ Non" else "Non")
                    }
                }
                // After a "Non" answer, this line states in the alert colour that the alert stays
                // active.
                if (bilan.ecgRealisationPossible == "Non") {
                    Text(
                        "ECG indisponible : l'alerte reste active et la prise en charge continue.",
                        color = alertColor,
                        fontWeight = FontWeight.Bold,
                        fontSize = 12.sp
                    )
                }
            }

            alert.let { clinicalAlert ->
                onNavigate?.let { navigate ->
                    OutlinedButton(
                        onClick = { navigate(clinicalAlertRoute(clinicalAlert)) }
                    ) {
                        Text("Aller au module")
                    }
                }

                // The key joins module and title with an underscore before safeFileName is
                // applied, for example module "Douleur thoracique" and title "T" give "Douleur
                // thoracique_T" as input.
                val ratingKey = "${clinicalAlert.module}_${clinicalAlert.title}".safeFileName()
                // Without entitlement neither the rating row nor the confirmation is shown, and an
                // already rated key hides the buttons.
                if (qualityReportingEntitled && ratingKey !in ratedAlertKeys.value) {
                    Text(
                        "Cette vigilance était-elle utile ?",
                        color = alertSecondaryColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each button writes "alert_rating_<case key>_<rating key>" with its own
                        // value, and apply() saves it without waiting. The in-memory set holds
                        // only the rating key without the case key, so once an alert is rated, its
                        // buttons stay hidden for any alert with the same module and title while
                        // that set lives.
                        TextButton(
                            onClick = {
                                prefs.edit()
                                    .putString("alert_rating_${alertRatingCaseKey}_$ratingKey", "utile")
                                    .apply()
                                ratedAlertKeys.value = ratedAlertKeys.value + ratingKey
                            }
                        ) {
                            Text("Utile")
                        }
                        TextButton(
                            onClick = {
                                prefs.edit()
                                    .putString("alert_rating_${alertRatingCaseKey}_$ratingKey", "partiel")
                                    .apply()
                                ratedAlertKeys.value = ratedAlertKeys.value + ratingKey
                            }
                        ) {
                            Text("Partiellement")
                        }
                        TextButton(
                            onClick = {
                                prefs.edit()
                                    .putString("alert_rating_${alertRatingCaseKey}_$ratingKey", "non_utile")
                                    .apply()
                                ratedAlertKeys.value = ratedAlertKeys.value + ratingKey
                            }
                        ) {
                            Text("Non utile")
                        }
                    }
                } else if (qualityReportingEntitled) {
                    Text("Retour enregistré pour amélioration supervisée.", color = uiGreen, fontSize = 11.sp)
                }
            }
        }
    }
}
