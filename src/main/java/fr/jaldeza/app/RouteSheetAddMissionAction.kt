/*
 * Appends one new mission to the route sheet: the mission is built from the current sheet and the
 * active service loaded through the context, then the extended mission list is saved through
 * updateSheet.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

class RouteSheetAddMissionAction(
    private val context: Context,
    private val sheetState: MutableState<RouteSheetData>,
    private val statusState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val mission = newRouteSheetMission(sheetState.value, loadActiveAmbuService(context))
        updateSheet(
            context = context,
            sheetState = sheetState,
            statusState = statusState,
            newValue = sheetState.value.copy(missions = sheetState.value.missions + mission),
        )
    }
}
