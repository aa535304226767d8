/*
 * Handles a not-useful rating for an alert: records feedback with useful = false, then marks the
 * rating key as rated and saves the set.
 */
package fr.jaldeza.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class AlertRatingNotUseful(
    private val prefs: SharedPreferences,
    private val alert: ClinicalVigilanceAlert,
    private val ratingKey: String,
    private val alertRatingCaseKey: String,
    private val ratedAlertKeys: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        recordAlertQualityFeedback(prefs, alert, useful = false)
        ratedAlertKeys.value = ratedAlertKeys.value + ratingKey
        // Writes the whole updated set, replacing whatever was stored under the case key.
        prefs.edit()
            .putStringSet(alertRatingCaseKey, ratedAlertKeys.value)
            .apply()
    }

}
