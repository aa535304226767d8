/*
 * Ends a send-to-Bureau operation by clearing the busy flag and setting the status text from the
 * upload result.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class BureauUploadDone(
    private val result: UploadResult,
    private val operationInProgress: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        operationInProgress.value = false

        // A failure shows result.message after the fixed prefix.
        status.value = if (result.success) {
            "Feuille de route envoyée au Bureau."
        } else {
            "Envoi impossible : ${result.message}"
        }
    }

}
