package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class UpdateBilanFromArretCardiaque(
    private val draftGeneration: Long,
    private val bilanDelegate: MutableState<BilanData>,
    private val activeServiceDelegate: MutableState<ActiveAmbuService?>,
    private val appSecurePrefs: SharedPreferences,
    private val context: Context
) : Function1<BilanData, Unit> {
    override fun invoke(nouveauBilan: BilanData) {
        // Passes the draft generation fixed when this callback was built, along with the newly
        // edited bilan.
        updateBilan(draftGeneration, bilanDelegate, activeServiceDelegate, appSecurePrefs, context, nouveauBilan)
    }
}
