/*
 * Handles changes to the drawn signature. It stores the new strokes, then rebuilds the sheet's
 * signature points and signing time through updateSheet.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class RouteSheetStrokesChanged(
    private val strokes: MutableState<List<List<Offset>>>,
    private val sheet: MutableState<RouteSheetData>,
    private val context: Context,
    private val status: MutableState<String>,
) : (List<List<Offset>>) -> Unit {

    override fun invoke(updated: List<List<Offset>>) {
        strokes.value = updated

        // An empty stroke list resets signedAt to an empty string, and any non-empty list stamps
        // the current date and time, so every change refreshes the timestamp.
        updateSheet(
            context,
            sheet,
            status,
            sheet.value.copy(
                signaturePoints = signatureToPoints(updated),
                signedAt = if (updated.isNotEmpty()) currentDateTime() else ""
            )
        )
    }

}
