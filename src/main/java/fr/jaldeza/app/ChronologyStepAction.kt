/*
 * Handles a chronology tap by stamping the bilan's next intervention step with the current time
 * and saving it via updateBilan, then showing a toast and possibly changing screen.
 */
package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal class ChronologyStepAction(
    private val context: Context,
    private val bilanState: MutableState<BilanData>,
    private val draftGeneration: Long,
    private val activeServiceState: MutableState<ActiveAmbuService?>,
    private val appSecurePrefs: SharedPreferences,
    private val currentScreenState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The step is read before advancing, so the toast and navigation use the step being
        // stamped. Nothing happens when no step remains or the bilan is closed.
        val nextStep = nextInterventionChronologyStep(bilanState.value) ?: return
        if (bilanState.value.bilanCloture) return

        // One stamp serves both the saved bilan and the toast, so they show the same time.
        val stamp = currentDateTime()
        updateBilan(
            draftGeneration,
            bilanState,
            activeServiceState,
            appSecurePrefs,
            context,
            advanceInterventionChronology(bilanState.value, stamp)
        )
        Toast.makeText(
            context,
            "Horodatage enregistré — ${nextStep.buttonLabel} : $stamp",
            Toast.LENGTH_SHORT
        ).show()
        chronologyNavigationTarget(nextStep)?.let { target -> currentScreenState.value = target }
    }
}
