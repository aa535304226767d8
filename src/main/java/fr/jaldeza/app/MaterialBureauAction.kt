/*
 * Starts the combined material-and-vehicle upload for the last saved material control once the
 * matching vehicle control is found. It then sets the shared progress flag and status and hands
 * the work to a named background thread running the upload action.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.concurrent.thread

class MaterialBureauAction(
    private val context: Context,
    private val lastSavedControl: MutableState<OperationalMaterialControl?>,
    private val status: MutableState<String>,
    private val bureauInProgress: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    // Does nothing until a material control has been saved.
    val saved = lastSavedControl.value ?: return
    val vehicleControl = latestVehicleControlFor(context, saved.vehicle, saved.registration, saved.serviceId)
    if (vehicleControl == null) {
      status.value = "Validez d'abord le contrôle véhicule correspondant avant l'envoi."
      return
    }
    bureauInProgress.value = true
    status.value = "Envoi sécurisé du contrôle matériel et véhicule au portail Matériel..."
    // Upload runs off the UI thread
    thread(
      name = "jaldeza-material-bureau",
      block = OperationalVehicleUploadAction(context, saved, vehicleControl, bureauInProgress, status)
    )
  }
}
