/*
 * Shows a filter chip's option text, prefixed with a check mark when checked, in a 20sp font with
 * vertical padding.
 */
package fr.jaldeza.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun FilterChipLabel(checked: Boolean, option: String) {
    // The check mark makes the selected state readable as text, not only as colour.
    Text(
        text = if (checked) "✓ $option" else option,
        modifier = Modifier.padding(vertical = 12.dp),
        fontSize = 20.sp,
        lineHeight = 26.sp
    )
}
