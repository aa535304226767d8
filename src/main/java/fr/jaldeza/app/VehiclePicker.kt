package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/**
 * Selects the directory vehicle whose display name matches the chosen entry.
 */
class VehiclePicker(
    private val vehicleDirectory: List<ServiceVehicle>,
    private val vehicle: MutableState<ServiceVehicle>,
) : Function1<String, Unit> {
    override operator fun invoke(selected: String) {
        // With duplicate display names the first in directory order wins; with no match the
        // vehicle stays unchanged.
        val match = vehicleDirectory.firstOrNull { it.displayName() == selected }
        if (match != null) {
            vehicle.value = match
        }
    }
}
