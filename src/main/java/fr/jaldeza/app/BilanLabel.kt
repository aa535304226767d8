/*
 * Renders a fixed bold caption for a Compose column slot, coloured with the foreground of the
 * OperationalNetworkAppearance given at construction.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class BilanLabel(
    private val networkAppearance: OperationalNetworkAppearance
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The scope argument is unused and the text never changes, so the colour is the only
        // varying part.
        Text(
            "BILAN EN COURS",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = networkAppearance.foreground,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
