/*
 * Button content for one text-size option: it prefixes the label with "✓ " only when the shared
 * scale equals this option's scale by exact float comparison, for example 1.2f stored and 1.2f
 * here.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState

internal class TextScaleLabel(
    private val scale: Float,
    private val label: String,
    private val textScale: MutableFloatState
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(if (textScaleOf(textScale) == scale) "✓ $label" else label)
    }
}
