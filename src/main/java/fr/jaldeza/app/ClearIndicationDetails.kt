/*
 * Callback that clears the indication details by setting the state to null.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

private class ClearIndicationDetails(private val details: MutableState<MedicationIndicationInfo?>) : () -> Unit {
    override fun invoke() {
        details.value = null
    }
}
