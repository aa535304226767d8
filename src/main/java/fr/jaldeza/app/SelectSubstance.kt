/*
 * Callback that records the picked medicine under the choice's key, then closes the choice.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

private class SelectSubstance(private val choice: MedicationSubstanceChoice,
    private val medicine: CatalogMedication,
    private val selections: MutableState<Map<String, String>>,
    private val choosingSubstance: MutableState<MedicationSubstanceChoice?>) : () -> Unit {
    override fun invoke() {
        // Adding the pair builds a new map that replaces any earlier pick for the same key.
        selections.value += choice.key to medicine.cis
        choosingSubstance.value = null
    }
}
