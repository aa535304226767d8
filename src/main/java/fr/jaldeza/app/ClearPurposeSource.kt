/*
 * Callback that clears the purpose held in sourceFor by writing null.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

private class ClearPurposeSource(private val sourceFor: MutableState<MedicationPurpose?>) : () -> Unit {
    override fun invoke() {
        sourceFor.value = null
    }
}
