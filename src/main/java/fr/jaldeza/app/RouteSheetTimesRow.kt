/*
 * Composable row of three time fields for a mission (call, pickup and drop-off), each value read
 * straight from the mission and each edit handled by its own action bound to the same sheet,
 * context and status state.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class RouteSheetTimesRow(
    private val mission: RouteSheetMission,
    private val sheetState: MutableState<RouteSheetData>,
    private val context: Context,
    private val statusState: MutableState<String>,
) : @Composable (RowScope) -> Unit {
    /**
     * Receives the caller's RowScope and applies it with with(rowScope), since Modifier.weight is
     * only available inside that scope.
     */
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Equal weights of 1 give each of the three fields one third of the row width.
        Field(
            label = "Heure appel",
            value = mission.heureAppel,
            onValueChange = RouteSheetCallTimeAction(mission, sheetState, context, statusState),
            modifier = with(rowScope) { Modifier.weight(1f) },
        )
        Field(
            label = "Heure prise en charge",
            value = mission.heurePriseEnCharge,
            onValueChange = RouteSheetPickupTimeAction(mission, sheetState, context, statusState),
            modifier = with(rowScope) { Modifier.weight(1f) },
        )
        Field(
            label = "Heure dépose",
            value = mission.heureDeposee,
            onValueChange = RouteSheetDropTimeAction(mission, sheetState, context, statusState),
            modifier = with(rowScope) { Modifier.weight(1f) },
        )
    }
}
