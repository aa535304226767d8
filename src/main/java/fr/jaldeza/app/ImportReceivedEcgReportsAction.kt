/*
 * Packages the ECG report import as a no-argument callback for a button; each call passes every
 * stored dependency unchanged to importReceivedEcgReports.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ImportReceivedEcgReportsAction(
    private val context: Context,
    private val ecgImportFence: AsyncResultFence,
    private val ecgImportInProgress: MutableState<Boolean>,
    private val currentEcgBilan: State<BilanData>,
    private val commitEcgPages: State<(EcgImportScope, List<PhotoItem>) -> Boolean>
) : () -> Unit {
    override fun invoke() {
        // The State holders are passed without being read, so the import sees the bilan and commit
        // function that are current when it runs.
        importReceivedEcgReports(
            context,
            ecgImportFence,
            ecgImportInProgress,
            currentEcgBilan,
            commitEcgPages
        )
    }
}
