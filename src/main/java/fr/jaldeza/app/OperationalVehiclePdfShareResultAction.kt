/*
 * Finishes PDF generation once handed to updateUi. The busy flag is cleared first, whatever the
 * outcome. A null file is reported as a creation failure; otherwise the file is shared under the
 * given title.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import java.io.File

internal class OperationalVehiclePdfShareResultAction(
    private val pdf: File?,
    private val formScope: ColumnScope,
    private val operationInProgress: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val context: Context,
    private val title: String,
) : () -> Unit {
    override operator fun invoke() {
        operationInProgress.value = false
        val generated = pdf ?: run {
            status.value = "Impossible de créer le PDF véhicule."
            return
        }
        // runCatching turns any exception from shareOperationalPdf into a failure, so exactly one
        // of the two checks below sets the status. For example, when no app can open the file, the
        // status reads "PDF créé, mais aucune application n'a pu l'ouvrir."
        val shared = runCatching { shareOperationalPdf(context, generated, title = title) }
        if (shared.isSuccess) {
            status.value = "Contrôle matériel et véhicule prêt à être imprimé ou partagé."
        }
        if (shared.exceptionOrNull() != null) {
            status.value = "PDF créé, mais aucune application n'a pu l'ouvrir."
        }
    }
}
