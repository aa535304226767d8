/*
 * Lays out an XabcdeInput's options as a grid of filter chips, with one or two per row depending
 * on screen width and font scale. Each chip's selected state comes from the current value string.
 * A click passes the BilanData built by updateXabcde to onChange.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
internal fun XabcdeOptions(
    boxScope: BoxWithConstraintsScope,
    input: XabcdeInput,
    value: String,
    onChange: (BilanData) -> Unit,
    bilan: BilanData
) {
    val density = LocalDensity.current
    // Two columns only on wide screens without large font scaling
    val wideDevice = boxScope.maxWidth >= 620.dp && density.fontScale <= 1.30f
    // At 700dp width and fontScale 1.0 this gives 2; at 1.5 fontScale or 400dp it gives 1.
    val columns = if (wideDevice) 2 else 1

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Five labels in 2 columns become rows of 2, 2 and 1.
        deduplicateDisplayLabels(input.options).chunked(columns).forEach { rowOptions ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A multiple-choice value holds options joined by " • ", so it is split before
                // checking membership; single choice compares the whole string.
                rowOptions.forEach { option ->
                    val selected = if (input.multiple) value.split(" • ").contains(option) else value == option

                    FilterChip(
                        selected = selected,
                        onClick = { onChange(updateXabcde(bilan, input, value, option)) },
                        label = { FilterChipLabel(checked = selected, option = option) },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 60.dp),
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = Color.White,
                            labelColor = Color(0xFF102C43),
                            selectedContainerColor = Color(0xFF005968),
                            selectedLabelColor = Color.White
                        )
                    )
                }

                // Fill the remaining cells of an incomplete row
                repeat(columns - rowOptions.size) {
                    // When a last row holds 1 option in 2 columns, one spacer takes the empty
                    // half, so that chip keeps the width of those above.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
