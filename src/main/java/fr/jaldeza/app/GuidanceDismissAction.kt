/*
 * Dismiss handler for a guidance prompt: after the same staleness check against the latest bilan,
 * records a refusal and notifies the callback when the prompt has an action key, then adds the
 * prompt's question|route key to the dismissed set and persists it under the case key.
 */
package fr.jaldeza.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class GuidanceDismissAction(
    private val guidancePromptSnapshot: BilanData,
    private val activeGuidancePrompt: ClinicalGuidancePrompt,
    private val prefs: SharedPreferences,
    private val onGuidanceResponse: ((ClinicalGuidancePrompt, Boolean) -> Unit)?,
    private val guidanceCaseKey: String,
    private val latestGuidanceBilan: State<BilanData>,
    private val guidanceVisible: MutableState<Boolean>,
    private val dismissedPromptKeys: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // The prompt is stale once the bilan no longer matches the snapshot it was built from.
        if (!guidanceSnapshotMatches(guidancePromptSnapshot, latestGuidanceBilan.value)) {
            guidanceVisible.value = false
            // A stale prompt is hidden without recording feedback or marking it dismissed.
            return
        }
        if (activeGuidancePrompt.actionKey.isNotBlank()) {
            recordGuidanceFeedback(prefs, activeGuidancePrompt, confirmed = false)
            onGuidanceResponse?.invoke(activeGuidancePrompt, false)
        }
        // The key joins question and route with a pipe, so the same question on another route
        // counts as a separate entry.
        dismissedPromptKeys.value =
            dismissedPromptKeys.value + (activeGuidancePrompt.question + "|" + activeGuidancePrompt.route)
        prefs.edit()
            .putStringSet(guidanceCaseKey, dismissedPromptKeys.value)
            .apply()
    }

}
