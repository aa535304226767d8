package fr.jaldeza.app

import android.content.Context

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

// Ligne des horaires réels du service : début et fin.
internal class ServiceTimesRowContent(
    private val sheet: MutableState<RouteSheetData>,
    private val context: Context,
    private val status: MutableState<String>
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changedFlags: Int) {
        sourceInformation(composer, "C18940@907786L129,18941@907928L125:MainActivity.kt#8px3ok")
        var changed = changedFlags
        // When the caller left the rowScope bits unset, ask the composer and mark it changed
        // (0x04) or unchanged (0x02).
        if ((changedFlags and 0x0e) == 0) {
            changed = changed or (if (composer.changed(rowScope)) 0x04 else 0x02)
        }
        // The previous row output is kept only when the masked flags read 0x12 and the composer
        // allows skipping.
        if ((changed and 0x5b) == 0x12 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(1352844285, changed, -1, "fr.jaldeza.app.RouteSheetScreen.<anonymous>.<anonymous> (MainActivity.kt:18940)")
            // Both fields split the row width equally through weight(1f); each gets changed = 6.
            Field(
                label = "Début réel", value = sheet.value.heureDebutService, onValueChange = HeureDebutServiceHandler(sheet, context, status),
                modifier = with(rowScope) { Modifier.weight(1f) }
            , composer = composer, changed = 6)
            Field(
                label = "Fin réelle", value = sheet.value.heureFinService, onValueChange = HeureFinServiceHandler(sheet, context, status),
                modifier = with(rowScope) { Modifier.weight(1f) }
            , composer = composer, changed = 6)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
