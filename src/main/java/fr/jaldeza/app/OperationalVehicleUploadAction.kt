/*
 * Runs on the upload thread. It builds the combined PDF and sends it with a summary and metadata.
 * When the send fails in a retryable way, it queues the file under "material". The result and any
 * queue outcome go to updateUi inside an upload result action.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class OperationalVehicleUploadAction(
    private val context: Context,
    private val materialSnapshot: OperationalMaterialControl,
    private val snapshot: OperationalVehicleControl,
    private val operationInProgress: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        val pdf = createOperationalMaterialVehiclePdf(context, materialSnapshot, snapshot)
        val bilan = operationalControlBilan(snapshot.createdAt, snapshot.vehicle, "Contrôle matériel et véhicule")
        val metadata = OperationalUploadMetadata(
            controlType = "material_vehicle_control",
            vehicle = snapshot.vehicle,
            registration = snapshot.registration,
            createdAt = snapshot.validatedAt.ifBlank { snapshot.createdAt },
            validatedBy = snapshot.validatedBy,
            issueCount = materialControlIssueCount(materialSnapshot) + vehicleControlIssueCount(snapshot),
        )
        val result = pdf?.let { uploadPdfToServerDetailed(context, it, bilan, metadata = metadata) }
            ?: UploadResult(false, null, "PDF non créé", false)
        val queued = if (!result.success && result.retryable && pdf != null) {
            queuePendingPdf(context, pdf, "material", bilan, metadata)
        } else {
            null
        }
        // The local file is deleted after the send and queue calls return, whatever their outcome.
        pdf?.delete()
        updateUi(context, OperationalVehicleUploadResultAction(result, queued, operationInProgress, status))
    }
}
