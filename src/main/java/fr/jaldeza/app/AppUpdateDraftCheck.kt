package fr.jaldeza.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** A recovered draft awaiting the crew's choice, or a closed bilan, is never written by autosave. */
internal fun mayAutosaveDraft(awaitingDraftChoice: Boolean, closed: Boolean): Boolean =
    !awaitingDraftChoice && !closed

/**
 * The update leaves the app, so the open draft is saved first and must still be the one shown when
 * the banner was clicked. Any reason to wait is shown to the crew and refuses the update.
 */
internal fun confirmDraftForUpdate(
    context: Context,
    bilanState: MutableState<BilanData>,
    showDraftDialogState: MutableState<Boolean>,
    activeDraftGenerationState: MutableState<Long>,
    expectedMissionId: String,
    expectedGeneration: Long,
): Boolean {
    val bilan = bilanState.value
    val reason = appUpdateDraftBlockReason(
        awaitingDraftChoice = showDraftDialogState.value,
        closed = bilan.bilanCloture,
        currentGeneration = bilan.missionTrackingId == expectedMissionId &&
            activeDraftGenerationState.value == expectedGeneration &&
            draftWriteFence.isCurrent(expectedGeneration),
        saveDraft = { saveLocalDraft(context, bilan, expectedGeneration) },
    )
    if (reason != null) Toast.makeText(context, reason, Toast.LENGTH_LONG).show()
    return reason == null
}
