/*
 * Restores a recovered local route sheet. The current sheet is archived, the candidate is attached
 * to the active service, and the result is installed through updateSheet.
 */
package fr.jaldeza.app

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class RestoreCandidateAction(
    private val context: Context,
    private val candidate: RouteSheetData,
    private val sheet: MutableState<RouteSheetData>,
    private val strokes: MutableState<List<List<Offset>>>,
    private val status: MutableState<String>,
    private val showRouteRecovery: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        val service = context.loadActiveAmbuService()
        // The archive call must run before the update, while sheet.value still holds the sheet
        // being replaced.
        context.archiveRouteSheet(sheet.value)
        // La feuille récupérée est rattachée au service actuellement actif.
        val restored = candidate.restoredRouteSheetForCurrentService(service)
        // Strokes are cleared whatever happens next. The recovery UI is hidden even when
        // updateSheet returns false, and the count message appears only when it returns true.
        strokes.value = emptyList()
        // The message shows the restored sheet's mission count, so 3 missions gives "3
        // mission(s)".
        if (updateSheet(context, sheet, status, restored)) status.value = "Feuille locale récupérée : ${restored.missions.size} mission(s)."
        showRouteRecovery.value = false
    }
}
