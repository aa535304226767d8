/*
 * Callback that records false-flag alert quality feedback, then marks the alert's rating key as
 * rated in shared Compose state and in preferences.
 */
package fr.jaldeza.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class RecordAlertQualityAction(
    private val prefs: SharedPreferences,
    private val alert: ClinicalVigilanceAlert,
    private val ratingKey: String,
    private val alertRatingCaseKey: String,
    private val ratedAlertKeys: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        recordAlertQualityFeedback(prefs, alert, false)
        ratedAlertKeys.value = ratedAlertKeys.value + ratingKey
        // Saves the just-updated set, so storage includes this key.
        prefs.edit().putStringSet(alertRatingCaseKey, ratedAlertKeys.value).apply()
    }
}
