/*
 * Stores each new observations text by copying the current sheet with that value and passing the
 * copy to updateSheet.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

class RouteSheetObservationsChange(
    private val sheetState: MutableState<RouteSheetData>,
    private val context: Context,
    private val statusState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        updateSheet(context, sheetState, statusState, sheetState.value.copy(observations = value))
    }
}
