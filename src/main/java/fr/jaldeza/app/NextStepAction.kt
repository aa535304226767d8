/*
 * Advances the step while it is below 5; otherwise calls onBack.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableIntState

private fun nextStep(selectedStep: MutableIntState, onBack: () -> Unit) {
    if (selectedStep.intValue < 5) selectedStep.intValue += 1 else onBack()
}
