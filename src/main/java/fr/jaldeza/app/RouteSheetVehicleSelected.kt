/*
 * Applies a vehicle chosen by display name and fills both the vehicle and registration fields in
 * one sheet update.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class RouteSheetVehicleSelected(
    private val vehicleDirectory: List<ServiceVehicle>,
    private val sheet: MutableState<RouteSheetData>,
    private val context: Context,
    private val status: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(selected: String) {
        // firstOrNull returns the first match, so when display names are duplicated the earliest
        // directory entry wins.
        val vehicle = vehicleDirectory.firstOrNull { it.displayName() == selected }

        // A name not found in the directory leaves the sheet unchanged, and updateSheet is not
        // called.
        if (vehicle != null) {
            updateSheet(
                context,
                sheet,
                status,
                sheet.value.copy(
                    vehicule = vehicle.displayName(),
                    immatriculation = vehicle.immatriculation
                )
            )
        }
    }

}
