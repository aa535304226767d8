/*
 * Starts generating the route sheet and sending it to the Bureau. It marks the operation busy,
 * shows a progress status, captures the sheet with the drawn signature, and hands it to
 * SendToBureauWork on a named thread.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.concurrent.thread

internal class SendToBureauAction(
    private val operationInProgress: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val sheet: MutableState<RouteSheetData>,
    private val strokes: MutableState<List<List<Offset>>>,
    private val context: Context,
    private val scope: ColumnScope,
) : () -> Unit {

    override fun invoke() {
        operationInProgress.value = true
        status.value = "Génération puis envoi au Bureau..."

        // The snapshot is taken on the calling thread, so edits made while the send is running do
        // not change what gets sent.
        val snapshot = sheet.value.copy(
            signaturePoints = signatureToPoints(strokes.value)
        )

        thread(name = "jaldeza-route-bureau") {
            SendToBureauWork(context, snapshot, scope, operationInProgress, status)()
        }
    }

}
