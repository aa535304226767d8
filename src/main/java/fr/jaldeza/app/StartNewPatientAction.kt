package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * "Nouveau patient", from the recovered-draft dialog or the drafts screen: the saved open bilan is
 * first set aside among the drafts, then an empty bilan opens on the identity screen. One that
 * cannot be kept stays open, and the route does not change.
 */
internal class StartNewPatientAction(
    private val activeDraftGeneration: MutableState<Long>,
    private val bilan: MutableState<BilanData>,
    private val activeService: MutableState<ActiveAmbuService?>,
    private val appSecurePrefs: SharedPreferences,
    private val context: Context,
    private val currentScreen: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (!archiveDraft(context, loadLocalDraft(context))) return
        switchOpenDraft(context, activeService, activeDraftGeneration, bilan, appSecurePrefs, BilanData())
        currentScreen.value = "patient"
    }
}
