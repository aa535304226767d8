/*
 * Labels the patient-absent action: a null or blank validation timestamp shows the plain prompt,
 * and any other value shows the validated label with a check mark.
 */
package fr.jaldeza.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun androidx.compose.foundation.layout.RowScope.TransportAbsentLabel(bilan: BilanData) {
    Text(if ((bilan.patientAbsentDateHeureValidation ?: "").isBlank()) "🚫 PATIENT ABSENT / PLUS SUR PLACE" else "✓ PATIENT ABSENT — CONSTAT VALIDÉ", fontWeight = FontWeight.Bold)
}
