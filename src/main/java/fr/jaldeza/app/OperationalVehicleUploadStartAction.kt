/*
 * Begins sending the last saved vehicle control together with its matching material control. It
 * returns silently when no control has been saved. When no material control matches, it asks the
 * user to validate one first. Otherwise it sets the busy flag and a progress message, then runs
 * OperationalVehicleUploadAction on the thread "jaldeza-vehicle-bureau". That action's result step
 * clears the flag.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.concurrent.thread

internal class OperationalVehicleUploadStartAction(
    private val context: Context,
    private val lastSavedControl: MutableState<OperationalVehicleControl?>,
    private val status: MutableState<String>,
    private val operationInProgress: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        val snapshot = lastSavedControl.value ?: return
        val materialSnapshot = latestMaterialControlFor(context, snapshot.vehicle, snapshot.registration, snapshot.serviceId)
            ?: run {
                status.value = "Validez d'abord le contrôle matériel correspondant avant l'envoi."
                return
            }
        operationInProgress.value = true
        status.value = "Envoi sécurisé du contrôle matériel et véhicule au portail Matériel..."
        thread(
            name = "jaldeza-vehicle-bureau",
            block = OperationalVehicleUploadAction(
                context,
                materialSnapshot,
                snapshot,
                operationInProgress,
                status,
            ),
        )
    }
}
