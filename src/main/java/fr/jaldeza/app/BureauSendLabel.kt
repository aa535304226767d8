/*
 * Renders the bold label of the send button inside a row, showing the in-progress text whenever
 * the shared upload flag is true.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.BureauSendLabel(bureauInProgress: MutableState<Boolean>) {
  Text(
    if (bureauInProgress.value) "ENVOI..." else "ENVOYER LE CONTRÔLE MATÉRIEL + VÉHICULE",
    fontWeight = FontWeight.Bold
  )
}
