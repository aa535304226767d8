/*
 * Stores each edited vehicle label into the shared state unchanged, without trimming or
 * validation.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class VehicleLabelChange(
    private val vehicleLabel: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        vehicleLabel.value = value
    }
}
