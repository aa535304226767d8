/*
 * Defers a guidance prompt: stores its question|route key in the dismissed set under the case key,
 * then audits the route as not_evaluated, with no staleness check and no feedback.
 */
package fr.jaldeza.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class GuidanceLaterAction(
    private val activeGuidancePrompt: ClinicalGuidancePrompt,
    private val prefs: SharedPreferences,
    private val guidanceCaseKey: String,
    private val dismissedPromptKeys: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        dismissedPromptKeys.value =
            dismissedPromptKeys.value + (activeGuidancePrompt.question + "|" + activeGuidancePrompt.route)
        prefs.edit()
            .putStringSet(guidanceCaseKey, dismissedPromptKeys.value)
            .apply()
        recordClinicalAudit(prefs, "guidance", activeGuidancePrompt.route, "not_evaluated")
    }

}
