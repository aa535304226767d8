/*
 * Applies an upload outcome to the shared UI state: it clears the progress flag, then reports
 * success, a copy kept for later when the send failed, or the failure message.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

class MaterialBureauResultAction(
    private val result: UploadResult,
    private val queued: PendingQueueResult?,
    private val bureauInProgress: MutableState<Boolean>,
    private val status: MutableState<String>
) : () -> Unit {
  override fun invoke() {
    bureauInProgress.value = false
    status.value = if (result.success) {
      "Contrôle matériel et véhicule reçu par le portail Matériel et ajouté à l'historique."
    } else {
      // A null queue result counts as not queued.
      if (queued?.queued == true) "Réseau indisponible : contrôle conservé dans le Centre des envois."
      else "Envoi impossible : ${result.message}"
    }
  }
}
