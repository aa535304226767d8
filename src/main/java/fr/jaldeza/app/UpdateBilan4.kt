/*
 * Wraps updateBilan as a (BilanData) -> Unit by keeping the context, flag, both states and the
 * preferences it needs.
 */
package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class UpdateBilan4(
    private val context: Context,
    private val draftAutosaveArmed: MutableState<Boolean>,
    private val bilan: MutableState<BilanData>,
    private val activeService: MutableState<ActiveAmbuService?>,
    private val appSecurePrefs: SharedPreferences,
) : (BilanData) -> Unit {
    override fun invoke(updated: BilanData) {
        // Forwards each held reference in updateBilan's parameter order and places the new value
        // last.
        updateBilan(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs, updated)
    }
}
