/*
 * Confirm handler for a guidance prompt: first checks that the latest bilan still matches the
 * snapshot the prompt was shown for, then records a confirmation when the prompt has an action
 * key, hides the prompt and navigates to its route.
 */
package fr.jaldeza.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class GuidanceConfirmAndNavigate(
    private val guidancePromptSnapshot: BilanData,
    private val activeGuidancePrompt: ClinicalGuidancePrompt,
    private val prefs: SharedPreferences,
    private val onGuidanceResponse: ((ClinicalGuidancePrompt, Boolean) -> Unit)?,
    private val onNavigate: (String) -> Unit,
    private val latestGuidanceBilan: State<BilanData>,
    private val guidanceVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The prompt is stale once the bilan no longer matches the snapshot it was built from.
        if (!guidanceSnapshotMatches(guidancePromptSnapshot, latestGuidanceBilan.value)) {
            guidanceVisible.value = false
            // A stale prompt is only hidden: no feedback is recorded and no navigation happens.
            return
        }
        if (activeGuidancePrompt.actionKey.isNotBlank()) {
            recordGuidanceFeedback(prefs, activeGuidancePrompt, confirmed = true)
            onGuidanceResponse?.invoke(activeGuidancePrompt, true)
        }
        guidanceVisible.value = false
        onNavigate(activeGuidancePrompt.route)
    }

}
