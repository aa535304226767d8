/*
 * Composable row content for the actual service start and end times, shown as two equal-width
 * fields bound to the shared sheet state. Each edit goes through its own handler, which copies the
 * sheet with the new time and calls updateSheet. A handler is built again on each recomposition.
 */
package fr.jaldeza.app

import android.content.Context

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Ligne des horaires réels du service : début et fin.
internal class ServiceTimesRowContent(
    private val sheet: MutableState<RouteSheetData>,
    private val context: Context,
    private val status: MutableState<String>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Both fields split the row width equally through weight(1f).
        Field(
            label = "Début réel", value = sheet.value.heureDebutService, onValueChange = HeureDebutServiceHandler(sheet, context, status),
            modifier = with(rowScope) { Modifier.weight(1f) }
        )
        // Both service times are passed through as they are, without the empty-string fallback
        // that the pause row applies.
        Field(
            label = "Fin réelle", value = sheet.value.heureFinService, onValueChange = HeureFinServiceHandler(sheet, context, status),
            modifier = with(rowScope) { Modifier.weight(1f) }
        )
    }
}
