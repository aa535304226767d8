/*
 * Lays out three editable fields for one vehicle, weighted 1, 1 and 0.7, all reading from and
 * writing to the same MutableState. Each field's handler is a callable class that stores a copy of
 * the vehicle with one property replaced.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Row with the vehicle label, registration and type fields.
 */
@Composable
fun RowScope.VehicleFormRow(
    vehicle: MutableState<ServiceVehicle>,
) {
    val libelle = vehicle.value.libelle
    // Remembered per state holder, so Field gets the same handler instance across recompositions.
    val onLibelleChange = remember(vehicle) { VehicleLibelleChange(vehicle) }
    Field("V\u00e9hicule", libelle, onLibelleChange, Modifier.weight(1.0f))

    val immatriculation = vehicle.value.immatriculation
    val onImmatriculationChange = remember(vehicle) { VehicleImmatriculationChange(vehicle) }
    Field("Immatriculation", immatriculation, onImmatriculationChange, Modifier.weight(1.0f))

    val type = vehicle.value.type
    val onTypeChange = remember(vehicle) { VehicleTypeChange(vehicle) }
    Field("Type", type, onTypeChange, Modifier.weight(0.7f))
}
