/*
 * Composable row content showing a mission's file number and patient fields side by side, each
 * edit routed to its own action bound to the same sheet, context and status state.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class RouteSheetFileNumberPatientRow(
    private val mission: RouteSheetMission,
    private val sheetState: MutableState<RouteSheetData>,
    private val context: Context,
    private val statusState: MutableState<String>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Weights 1 and 2 split the row width, so the file number takes one third and the patient
        // field two thirds; with(rowScope) is needed because Modifier.weight only exists inside
        // RowScope.
        Field(
            label = "N° dossier",
            value = mission.numeroDossier,
            onValueChange = RouteSheetFileNumberAction(mission, sheetState, context, statusState),
            modifier = with(rowScope) { Modifier.weight(1f) },
        )
        Field(
            label = "Patient",
            value = mission.patient,
            onValueChange = RouteSheetPatientAction(mission, sheetState, context, statusState),
            modifier = with(rowScope) { Modifier.weight(2f) },
        )
    }
}
