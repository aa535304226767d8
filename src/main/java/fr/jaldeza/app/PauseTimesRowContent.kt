/*
 * Composable row content that shows two equal-width text fields for pause start and pause end,
 * each read from the shared sheet state. Every recomposition builds a fresh handler per field, and
 * that handler writes edits back through updateSheet, so the row reads the new sheet.value when it
 * next recomposes.
 */
package fr.jaldeza.app

import android.content.Context

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Ligne des horaires de pause : début et fin de pause.
internal class PauseTimesRowContent(
    private val sheet: MutableState<RouteSheetData>,
    private val context: Context,
    private val status: MutableState<String>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // heurePause may be null, so an absent value shows as an empty field. The first edit
        // stores whatever text is typed.
        val heurePause = sheet.value.heurePause
        Field(
            label = "Début de pause", value = heurePause ?: "", onValueChange = HeureDebutPauseHandler(sheet, context, status),
            modifier = with(rowScope) { Modifier.weight(1f) }
        )
        val heureFinPause = sheet.value.heureFinPause
        Field(
            label = "Fin de pause / reprise", value = heureFinPause ?: "", onValueChange = HeureFinPauseHandler(sheet, context, status),
            modifier = with(rowScope) { Modifier.weight(1f) }
        )
    }
}
