/*
 * Callback that records false-flag alert quality feedback, audits the rating key as repetitive,
 * then marks that key rated in state and preferences.
 */
package fr.jaldeza.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class RecordAlertRepetitiveAction(
    private val prefs: SharedPreferences,
    private val alert: ClinicalVigilanceAlert,
    private val ratingKey: String,
    private val alertRatingCaseKey: String,
    private val ratedAlertKeys: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        recordAlertQualityFeedback(prefs, alert, false)
        recordClinicalAudit(prefs, "alert", ratingKey, "repetitive")
        ratedAlertKeys.value = ratedAlertKeys.value + ratingKey
        // Writes the just-updated set, so it includes this key.
        prefs.edit().putStringSet(alertRatingCaseKey, ratedAlertKeys.value).apply()
    }
}
