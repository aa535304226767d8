/*
 * Hands each new BilanData to updateBilan together with the draft generation, bilan state, active
 * service, secure preferences and context it captured.
 */
package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class UpdateBilanFromConstantes(
    private val draftGeneration: Long,
    private val bilan: MutableState<BilanData>,
    private val activeService: MutableState<ActiveAmbuService?>,
    private val appSecurePrefs: SharedPreferences,
    private val context: Context
) : Function1<BilanData, Unit> {
    override fun invoke(nouveauBilan: BilanData) {
        updateBilan(draftGeneration, bilan, activeService, appSecurePrefs, context, nouveauBilan)
    }
}
