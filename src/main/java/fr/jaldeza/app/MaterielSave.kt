/*
 * Save callback that forwards edited BilanData to updateBilan along with its fixed context, state
 * holders and secure preferences.
 */
package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class MaterielSave(
    private val context: Context,
    private val draftAutosaveArmed: MutableState<Boolean>,
    private val bilan: MutableState<BilanData>,
    private val activeService: MutableState<ActiveAmbuService?>,
    private val appSecurePrefs: SharedPreferences,
) : (BilanData) -> Unit {
    /**
     * The new bilan is passed last, after the five captured values, on every call.
     */
    override fun invoke(nouveauBilan: BilanData) { updateBilan(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs, nouveauBilan) }
}
