/*
 * Builds the readability settings panel from three caller-owned states, so every change made here
 * recomposes their other readers. Three preset buttons write a fixed value into the text-scale
 * state. A label shows that value as a percentage. Two toggle rows flip the contrast and motion
 * flags.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.ReadabilityContent(highContrast: MutableState<Boolean>, reducedMotion: MutableState<Boolean>, textScale: MutableFloatState) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("LISIBILITÉ TERRAIN", color = uiText, fontWeight = FontWeight.Bold)
        // A scale of 1.3 displays as 130 %; toInt drops any fraction instead of rounding.
        Text("Échelle du texte : ${(textScale.floatValue * 100).toInt()} %", color = uiText)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each preset stores its exact float. weight(1f) gives the three buttons equal widths.
            // The label marks the active preset by testing equality against the stored value.
            listOf(1f to "100 %", 1.15f to "115 %", 1.3f to "130 %").forEach { (scale, label) ->
                OutlinedButton(onClick = { textScale.floatValue = scale }, modifier = Modifier.weight(1f)) { ScaleButtonLabel(scale, label, textScale) }
            }
        }
        ContrastToggleButton(highContrast)
        MotionToggleButton(reducedMotion)
        Text("Les couleurs rouge, orange, verte et bleue conservent toujours leur signification clinique.", color = uiMuted, fontSize = 12.sp)
    }
}
