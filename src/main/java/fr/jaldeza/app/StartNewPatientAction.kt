package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * "Nouveau patient": the current draft stays saved among the drafts, and an empty bilan opens on
 * the identity screen.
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
        switchOpenDraft(context, activeService, activeDraftGeneration, bilan, appSecurePrefs, BilanData())
        currentScreen.value = "patient"
    }
}
