/*
 * Pause-start text callback: heurePause on a copy of the sheet is set to the typed text, and the
 * copy goes to updateSheet.
 */
package fr.jaldeza.app

import android.content.Context

import androidx.compose.runtime.MutableState

internal class HeureDebutPauseHandler(
    private val sheet: MutableState<RouteSheetData>,
    private val context: Context,
    private val status: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) { updateSheet(context, sheet, status, sheet.value.copy(heurePause = value)) }
}
