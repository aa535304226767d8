/*
 * Composable row of two editable fields for a mission's service shift and crew snapshots, each
 * change handed to its own action with the sheet state, context and status state.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class RouteSheetServiceShiftCrewRow(
    private val mission: RouteSheetMission,
    private val sheetState: MutableState<RouteSheetData>,
    private val context: Context,
    private val statusState: MutableState<String>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Null snapshots are shown as empty text, and with weights 1 and 2 the crew field takes
        // two thirds of the row width.
        Field(
            label = "Créneau",
            value = mission.serviceShiftSnapshot ?: "",
            onValueChange = RouteSheetServiceShiftAction(mission, sheetState, context, statusState),
            modifier = with(rowScope) { Modifier.weight(1f) },
        )
        Field(
            label = "Équipage",
            value = mission.serviceCrewSnapshot ?: "",
            onValueChange = RouteSheetServiceCrewAction(mission, sheetState, context, statusState),
            modifier = with(rowScope) { Modifier.weight(2f) },
        )
    }
}
