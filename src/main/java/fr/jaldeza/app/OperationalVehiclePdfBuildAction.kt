/*
 * Runs on the background thread. It builds the PDF from both snapshots and derives a title from
 * the vehicle label and registration. It then passes both to updateUi inside a share action, which
 * handles a null file and clears the busy flag.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

internal class OperationalVehiclePdfBuildAction(
    private val context: Context,
    private val materialSnapshot: OperationalMaterialControl,
    private val snapshot: OperationalVehicleControl,
    private val formScope: ColumnScope,
    private val operationInProgress: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        val pdf = createOperationalMaterialVehiclePdf(context, materialSnapshot, snapshot)
        val title = operationalMaterialVehicleTitle(snapshot.vehicle, snapshot.registration)
        updateUi(
            context,
            OperationalVehiclePdfShareResultAction(pdf, formScope, operationInProgress, status, context, title),
        )
    }
}
