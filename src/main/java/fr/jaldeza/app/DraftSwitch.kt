package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Makes [next] the open bilan. The fence moves to a new generation first, so a late write meant for
 * the previous draft (an import, a photo, a send) is refused instead of landing in this one; the
 * router is keyed on that generation and rebuilds every screen.
 */
internal fun switchOpenDraft(
    context: Context,
    activeService: MutableState<ActiveAmbuService?>,
    activeDraftGeneration: MutableState<Long>,
    bilan: MutableState<BilanData>,
    appSecurePrefs: SharedPreferences,
    next: BilanData,
) {
    val generation = draftWriteFence.advance()
    activeDraftGeneration.value = generation
    updateBilan(generation, bilan, activeService, appSecurePrefs, context, next, replacesBilan = true)
}
