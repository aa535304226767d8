/*
 * Starts a PDF export of the route sheet. It marks the operation busy, shows a progress status,
 * captures the sheet together with the drawn signature, and runs ExportPdfWork on a named
 * background thread.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.concurrent.thread

internal class ExportPdfAction(
    private val operationInProgress: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val sheet: MutableState<RouteSheetData>,
    private val strokes: MutableState<List<List<Offset>>>,
    private val context: Context,
    private val scope: ColumnScope,
) : () -> Unit {

    override fun invoke() {
        operationInProgress.value = true
        status.value = "Génération de la feuille de route..."

        // The snapshot is built before the thread starts, so later replacements of sheet.value or
        // strokes.value do not change what gets exported.
        val snapshot = sheet.value.copy(
            signaturePoints = signatureToPoints(strokes.value)
        )

        thread(name = "jaldeza-route-export") {
            ExportPdfWork(context, snapshot, scope, operationInProgress, status)()
        }
    }

}
