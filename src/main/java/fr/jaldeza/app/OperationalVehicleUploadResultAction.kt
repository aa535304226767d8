/*
 * Reports the upload outcome after clearing the busy flag. Success is checked first, then a
 * successful queueing, and otherwise the result's own message is shown. A success therefore wins
 * over any queue state.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OperationalVehicleUploadResultAction(
    private val result: UploadResult,
    private val queued: PendingQueueResult?,
    private val operationInProgress: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        operationInProgress.value = false
        status.value = when {
            result.success -> "Contrôle matériel et véhicule reçu par le portail Matériel et ajouté à l'historique."
            queued?.queued == true -> "Réseau indisponible : contrôle conservé dans le Centre des envois."
            else -> "Envoi impossible : ${result.message}"
        }
    }
}
