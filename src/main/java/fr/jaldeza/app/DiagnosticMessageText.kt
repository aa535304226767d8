/*
 * Renders a diagnostic message as row content in a Compose layout, drawing the text with a
 * trailing arrow at 16 sp.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class DiagnosticMessageText(
    private val message: String
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(message + " →", fontSize = 16.sp)
    }
}
