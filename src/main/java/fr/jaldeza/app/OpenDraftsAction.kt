package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/** Saves the open bilan before the drafts list is shown, so it appears there as it is now. */
internal class OpenDraftsAction(
    private val context: Context,
    private val appSecurePrefs: SharedPreferences,
    private val activeService: MutableState<ActiveAmbuService?>,
    private val activeDraftGeneration: MutableState<Long>,
    private val bilan: MutableState<BilanData>,
    private val currentScreen: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        updateBilan(activeDraftGeneration.value, bilan, activeService, appSecurePrefs, context, bilan.value)
        currentScreen.value = "brouillons"
    }
}
