/*
 * Callable that stores a copy of the shared vehicle with the received immatriculation.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

class VehicleImmatriculationChange(
    private val vehicle: MutableState<ServiceVehicle>,
) : Function1<String, Unit> {
    override operator fun invoke(value: String) {
        vehicle.value = vehicle.value.copy(immatriculation = value)
    }
}
