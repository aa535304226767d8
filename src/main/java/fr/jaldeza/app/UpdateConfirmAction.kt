/*
 * Supplies the pre-install check for an update download by re-running confirmDraftForUpdate with
 * the mission id and generation captured when the download began.
 */
package fr.jaldeza.app

import android.content.Context

import androidx.compose.runtime.MutableState

internal class UpdateConfirmAction(
    private val expectedMissionId: String,
    private val expectedGeneration: Long,
    private val updateDownloadInProgressState: MutableState<Boolean>,
    private val context: Context,
    private val bilanState: MutableState<BilanData>,
    private val showDraftDialogState: MutableState<Boolean>,
    private val activeDraftGenerationState: MutableState<Long>
) : () -> Boolean {
    /**
     * Returns false without prompting once the in-progress flag is cleared, for example after
     * UpdateDismissAction ran.
     */
    override fun invoke(): Boolean =
        updateDownloadInProgressState.value && confirmDraftForUpdate(
            context = context,
            bilanState = bilanState,
            showDraftDialogState = showDraftDialogState,
            activeDraftGenerationState = activeDraftGenerationState,
            expectedMissionId = expectedMissionId,
            expectedGeneration = expectedGeneration
        )
}
