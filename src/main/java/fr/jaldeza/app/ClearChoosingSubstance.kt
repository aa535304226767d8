/*
 * Callback that closes the substance choice by setting its state to null.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

private class ClearChoosingSubstance(private val choosingSubstance: MutableState<MedicationSubstanceChoice?>) : () -> Unit {
    override fun invoke() {
        choosingSubstance.value = null
    }
}
