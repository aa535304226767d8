/*
 * Starts the shared material-and-vehicle PDF for the last saved material control, which requires
 * the matching latest vehicle control. It sets the progress flag and status, then runs the PDF
 * build action on a named background thread and passes the form scope through to it.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import kotlin.concurrent.thread

class MaterialPdfAction(
    private val context: Context,
    private val lastSavedControl: MutableState<OperationalMaterialControl?>,
    private val status: MutableState<String>,
    private val pdfInProgress: MutableState<Boolean>,
    private val formScope: ColumnScope
) : () -> Unit {
  override fun invoke() {
    // Without a saved control the action silently does nothing and leaves the flag and status
    // untouched.
    val saved = lastSavedControl.value ?: return
    val vehicleControl = latestVehicleControlFor(context, saved.vehicle, saved.registration, saved.serviceId)
    if (vehicleControl == null) {
      status.value = "Validez d'abord le contrôle véhicule correspondant pour générer le PDF commun."
      return
    }
    pdfInProgress.value = true
    status.value = "Préparation du contrôle matériel et véhicule..."
    // PDF generation runs off the UI thread
    thread(
      name = "jaldeza-material-pdf",
      block = OperationalVehiclePdfBuildAction(context, saved, vehicleControl, formScope, pdfInProgress, status)
    )
  }
}
