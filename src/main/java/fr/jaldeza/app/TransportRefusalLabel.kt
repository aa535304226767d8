/*
 * Labels the refusal-discharge action: a blank validation timestamp asks to complete the
 * discharge, and any other value offers to open the validated one.
 */
package fr.jaldeza.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun androidx.compose.foundation.layout.RowScope.TransportRefusalLabel(bilan: BilanData) {
    Text(if (bilan.refusDateHeureValidation.isBlank()) "COMPLÉTER LA DÉCHARGE DE REFUS" else "✓ OUVRIR LA DÉCHARGE VALIDÉE", fontWeight = FontWeight.Bold)
}
