/*
 * Starts an app update from the banner. It ignores taps while a download runs and asks
 * confirmDraftForUpdate about the current draft. It then marks the download in progress and hands
 * off to downloadAndInstallAppUpdate. The captured mission id and generation go to
 * UpdateConfirmAction for a second check before install. UpdateDismissAction clears the flag on
 * failure or cancellation.
 */
package fr.jaldeza.app

import android.content.Context

import androidx.compose.runtime.MutableState

internal class UpdateBannerAction(
    private val context: Context,
    private val update: AvailableAppUpdate,
    private val updateDownloadInProgressState: MutableState<Boolean>,
    private val bilanState: MutableState<BilanData>,
    private val activeDraftGenerationState: MutableState<Long>,
    private val showDraftDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Keeps repeated taps from starting a second download.
        if (updateDownloadInProgressState.value) return

        // Captured before confirming so the later check before the installer opens compares against this same draft.
        val expectedMissionId = bilanState.value.missionTrackingId
        val expectedGeneration = activeDraftGenerationState.value
        val draftConfirmed = confirmDraftForUpdate(
            context = context,
            bilanState = bilanState,
            showDraftDialogState = showDraftDialogState,
            activeDraftGenerationState = activeDraftGenerationState,
            expectedMissionId = expectedMissionId,
            expectedGeneration = expectedGeneration
        )
        if (!draftConfirmed) return

        // Set before the download starts, so repeated taps and UpdateConfirmAction both see it in
        // progress.
        updateDownloadInProgressState.value = true
        downloadAndInstallAppUpdate(
            context = context,
            update = update,
            confirmDraftBeforeInstall = UpdateConfirmAction(
                expectedMissionId,
                expectedGeneration,
                updateDownloadInProgressState,
                context,
                bilanState,
                showDraftDialogState,
                activeDraftGenerationState
            ),
            onFailureOrCancelled = UpdateDismissAction(updateDownloadInProgressState)
        )
    }
}
