/*
 * Lays out two text fields side by side in a row, one for the vehicle label and one for the
 * registration. Each field reads its own state and writes edits straight back into it.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

internal class OperationalVehicleFormRow(
    private val vehicleLabel: MutableState<String>,
    private val registration: MutableState<String>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        val label by vehicleLabel
        Field(
            "Véhicule",
            label,
            { vehicleLabel.value = it },
            rowScope.run { Modifier.weight(1f) }
        )
        val registrationValue by registration
        Field(
            "Immatriculation",
            registrationValue,
            { registration.value = it },
            rowScope.run { Modifier.weight(1f) }
        )
    }
}
