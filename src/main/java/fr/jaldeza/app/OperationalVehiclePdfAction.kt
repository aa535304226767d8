/*
 * Starts generating the combined material and vehicle PDF from the last saved vehicle control.
 * Nothing happens if no control has been saved yet. If no material control matches its vehicle,
 * registration and service, the user is asked to validate one first. Otherwise the busy flag is
 * set and OperationalVehiclePdfBuildAction runs on the thread "jaldeza-vehicle-pdf", whose result
 * step clears the flag.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import kotlin.concurrent.thread

internal class OperationalVehiclePdfAction(
    private val context: Context,
    private val lastSavedControl: MutableState<OperationalVehicleControl?>,
    private val status: MutableState<String>,
    private val operationInProgress: MutableState<Boolean>,
    private val formScope: ColumnScope,
) : () -> Unit {
    override operator fun invoke() {
        val snapshot = lastSavedControl.value ?: return
        val materialSnapshot = latestMaterialControlFor(context, snapshot.vehicle, snapshot.registration, snapshot.serviceId)
            ?: run {
                status.value = "Validez d'abord le contrôle matériel correspondant pour générer le PDF commun."
                return
            }
        // The flag is raised before the thread starts, so the busy state is already visible while
        // the build runs.
        operationInProgress.value = true
        thread(
            name = "jaldeza-vehicle-pdf",
            block = OperationalVehiclePdfBuildAction(
                context,
                materialSnapshot,
                snapshot,
                formScope,
                operationInProgress,
                status,
            ),
        )
    }
}
