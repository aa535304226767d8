/*
 * Adapts a one-argument bilan callback to updateBilan. The draft generation, bilan state, active
 * service, secure preferences and context are captured once, at construction.
 */
package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class UpdateBilanFromMateriel(
        private val draftGeneration: Long,
        private val bilan: MutableState<BilanData>,
        private val activeService: MutableState<ActiveAmbuService?>,
        private val appSecurePrefs: SharedPreferences,
        private val context: Context,
) : (BilanData) -> Unit {
    /**
     * Every call forwards the same draftGeneration fixed at construction, so an instance built
     * earlier keeps sending its older generation.
     */
    override fun invoke(newB: BilanData) {
        updateBilan(draftGeneration, bilan, activeService, appSecurePrefs, context, newB)
    }
}
