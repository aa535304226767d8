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

// Ligne des horaires de pause : début et fin de pause.
internal class PauseTimesRowContent(
    private val sheet: MutableState<RouteSheetData>,
    private val context: Context,
    private val status: MutableState<String>
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changedFlags: Int) {
        sourceInformation(composer, "C18944@908177L129,18945@908319L143:MainActivity.kt#8px3ok")
        var changed = changedFlags
        // With no rowScope bits from the caller, ask the composer whether it changed and record
        // 0x04 or 0x02.
        if ((changedFlags and 0x0e) == 0) {
            changed = changed or (if (composer.changed(rowScope)) 0x04 else 0x02)
        }
        // The row is skipped only when the masked flags equal 0x12 and the composer allows it.
        if ((changed and 0x5b) == 0x12 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(650248446, changed, -1, "fr.jaldeza.app.RouteSheetScreen.<anonymous>.<anonymous> (MainActivity.kt:18944)")
            // heurePause and heureFinPause may be null; the fields then show an empty string.
            val heurePause = sheet.value.heurePause
            Field(
                label = "Début de pause", value = heurePause ?: "", onValueChange = HeureDebutPauseHandler(sheet, context, status),
                modifier = with(rowScope) { Modifier.weight(1f) }
            , composer = composer, changed = 6)
            val heureFinPause = sheet.value.heureFinPause
            Field(
                label = "Fin de pause / reprise", value = heureFinPause ?: "", onValueChange = HeureFinPauseHandler(sheet, context, status),
                modifier = with(rowScope) { Modifier.weight(1f) }
            , composer = composer, changed = 6)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
