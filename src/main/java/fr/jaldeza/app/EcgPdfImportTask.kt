/*
 * Imports the ECG PDF at one Uri and passes the outcome to EcgPdfImportFinish through updateUi.
 * Because of runCatching, an exception from importEcgPdf does not escape here. The finish step is
 * built with a Result in either case, along with the same token, scope and states.
 */
package fr.jaldeza.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Suppress("FunctionName")
internal class EcgPdfImportTask(
    private val context: Context,
    private val uri: Uri,
    private val importScope: String,
    private val ecgImportFence: AsyncResultFence,
    private val importToken: Long,
    private val ecgImportInProgress: MutableState<Boolean>,
    private val scope: EcgImportScope,
    private val currentEcgBilan: State<BilanData>,
    private val commitEcgPages: State<(EcgImportScope, List<PhotoItem>) -> Boolean>,
) : () -> Unit {
    override fun invoke() {
        // runCatching turns any thrown exception into a failed Result.
        val result = runCatching { importEcgPdf(context, uri, importScope) }
        updateUi(context, EcgPdfImportFinish(
            ecgImportFence,
            importToken,
            importScope,
            result,
            ecgImportInProgress,
            scope,
            context,
            currentEcgBilan,
            commitEcgPages,
        ))
    }
}
