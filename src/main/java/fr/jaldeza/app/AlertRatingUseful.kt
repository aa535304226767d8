/*
 * Handles a useful rating: records feedback with useful = true, then adds the rating key to the
 * rated set and saves it under the case key.
 */
package fr.jaldeza.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class AlertRatingUseful(
    private val prefs: SharedPreferences,
    private val alert: ClinicalVigilanceAlert,
    private val ratingKey: String,
    private val alertRatingCaseKey: String,
    private val ratedAlertKeys: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        recordAlertQualityFeedback(prefs, alert, useful = true)
        // Set plus returns a new set, so the state receives a fresh value.
        ratedAlertKeys.value = ratedAlertKeys.value + ratingKey
        prefs.edit()
            .putStringSet(alertRatingCaseKey, ratedAlertKeys.value)
            .apply()
    }

}
