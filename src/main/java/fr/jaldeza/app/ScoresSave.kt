/*
 * Binds the context, autosave flag, bilan and service states and secure preferences once, so each
 * later BilanData only needs passing on to updateBilan.
 */
package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class ScoresSave(
    private val context: Context,
    private val draftAutosaveArmed: MutableState<Boolean>,
    private val bilan: MutableState<BilanData>,
    private val activeService: MutableState<ActiveAmbuService?>,
    private val appSecurePrefs: SharedPreferences,
) : (BilanData) -> Unit {
    override fun invoke(nouveauBilan: BilanData) { updateBilan(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs, nouveauBilan) }
}
