/*
 * Handles a repetitive rating: records the alert as not useful, adds a clinical audit entry tagged
 * repetitive, then marks the rating key as rated and persists the set.
 */
package fr.jaldeza.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class AlertRatingRepetitive(
    private val prefs: SharedPreferences,
    private val alert: ClinicalVigilanceAlert,
    private val ratingKey: String,
    private val alertRatingCaseKey: String,
    private val ratedAlertKeys: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        recordAlertQualityFeedback(prefs, alert, useful = false)
        recordClinicalAudit(prefs, "alert", ratingKey, "repetitive")
        // Adding a key that is already present leaves the set unchanged.
        ratedAlertKeys.value = ratedAlertKeys.value + ratingKey
        prefs.edit()
            .putStringSet(alertRatingCaseKey, ratedAlertKeys.value)
            .apply()
    }

}
