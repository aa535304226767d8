/*
 * Moves the shared step state back by one, reversing a nextStep advance.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableIntState

private fun previousStep(selectedStep: MutableIntState) {
    selectedStep.intValue -= 1
}
