/*
 * Composable row pairing a mission's vehicle and registration snapshot fields, each edited through
 * a dedicated action that receives the mission, sheet state, context and status state.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class RouteSheetVehicleRegistrationRow(
    private val mission: RouteSheetMission,
    private val sheetState: MutableState<RouteSheetData>,
    private val context: Context,
    private val statusState: MutableState<String>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Null snapshots display as empty strings, and equal weights of 1 split the row width
        // evenly between the two fields.
        Field(
            label = "Véhicule",
            value = mission.serviceVehicleSnapshot ?: "",
            onValueChange = RouteSheetServiceVehicleAction(mission, sheetState, context, statusState),
            modifier = with(rowScope) { Modifier.weight(1f) },
        )
        Field(
            label = "Immatriculation",
            value = mission.serviceRegistrationSnapshot ?: "",
            onValueChange = RouteSheetServiceRegistrationAction(mission, sheetState, context, statusState),
            modifier = with(rowScope) { Modifier.weight(1f) },
        )
    }
}
