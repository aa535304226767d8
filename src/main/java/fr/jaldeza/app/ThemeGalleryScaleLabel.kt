/*
 * Labels a scale preset button, adding a check mark only when the shared scale exactly equals this
 * preset's value.
 */
package fr.jaldeza.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState

@Composable
fun androidx.compose.foundation.layout.RowScope.ScaleButtonLabel(
    scale: Float,
    label: String,
    textScale: MutableFloatState
) {
    Text(if (textScale.floatValue == scale) "✓ $label" else label)
}
