package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/** Reopens a saved draft chosen on the drafts screen, then shows the home screen of that bilan. */
internal class OpenSavedDraftAction(
    private val context: Context,
    private val activeService: MutableState<ActiveAmbuService?>,
    private val activeDraftGeneration: MutableState<Long>,
    private val bilan: MutableState<BilanData>,
    private val appSecurePrefs: SharedPreferences,
    private val currentScreen: MutableState<String>,
) : (BilanData) -> Unit {
    override fun invoke(draft: BilanData) {
        switchOpenDraft(context, activeService, activeDraftGeneration, bilan, appSecurePrefs, draft)
        currentScreen.value = "accueil"
    }
}
