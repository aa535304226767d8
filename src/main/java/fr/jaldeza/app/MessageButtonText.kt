/*
 * Shows a message as button text followed by an arrow, at 16 sp.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.MessageButtonText(message: String) {
    Text(
        "${message} →",
        fontSize = 16.sp
    )
}
