/*
 * Removes a document from one mission by passing a RouteSheetDocumentRemoval to updateMission,
 * then deletes the file and sets a confirmation status message.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import java.io.File

class RouteSheetDocumentRemoveAction(
    private val mission: RouteSheetMission,
    private val rowScope: RowScope,
    private val document: PhotoItem,
    private val sheetState: MutableState<RouteSheetData>,
    private val context: Context,
    private val statusState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A false result skips both the file deletion and the success message, so the document's
        // file stays on disk.
        if (updateMission(sheetState, context, statusState, mission.id, RouteSheetDocumentRemoval(document))) {
            // Best-effort removal of the file once the mission no longer references it
            runCatching { File(document.path).delete() }
            statusState.value = "Document retiré de cette mission."
        }
    }
}
