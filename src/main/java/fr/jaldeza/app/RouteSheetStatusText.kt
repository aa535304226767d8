/*
 * Shows the current status message as bold padded text. Because it reads status.value, it
 * recomposes whenever a handler changes the message.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.RouteSheetStatusText(
    status: MutableState<String>
) {
    // The padding is 14 dp on all four sides.
    Text(
        status.value,
        Modifier.padding(14.dp),
        color = uiText,
        fontWeight = FontWeight.Bold
    )
}
