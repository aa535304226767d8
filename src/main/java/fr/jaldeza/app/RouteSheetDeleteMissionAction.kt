/*
 * Only marks the mission as pending deletion in shared state; the sheet itself is not changed by
 * this action.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

class RouteSheetDeleteMissionAction(
    private val mission: RouteSheetMission,
    private val missionPendingDeletionState: MutableState<RouteSheetMission?>,
) : () -> Unit {
    override fun invoke() {
        missionPendingDeletionState.value = mission
    }
}
