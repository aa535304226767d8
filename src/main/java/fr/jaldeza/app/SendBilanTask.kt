package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * "Envoyer" on the export screen, run off the main thread. A failure that a later send may cure
 * (network, server overload) leaves the PDF in the Centre des envois; a refusal (tablet not
 * activated, document refused) is shown and nothing leaves.
 */
internal class SendBilanTask(
    private val context: Context,
    private val exported: BilanData,
    private val missionReport: String?,
    private val latest: State<BilanData>,
    private val draftGeneration: Long,
    private val onBilanChange: (BilanData) -> Unit,
    private val onSendSuccessMessage: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val pdf = writeBilanPdf(context, exported, missionReport) ?: run {
            runOnMainThread(context) {
                busy.value = false
                status.value = "PDF non créé : écriture impossible."
            }
            return
        }
        val result = uploadPdfToServerDetailed(context, pdf, exported)
        val queued = if (!result.success && result.retryable) queuePendingPdf(context, pdf, "bilan", exported, null) else null
        // The queue keeps its own copy; the export file is not needed any more.
        pdf.delete()
        runOnMainThread(context) {
            busy.value = false
            when {
                result.success -> {
                    closeExportedBilan(context, exported, "Envoyé au serveur", latest, draftGeneration, onBilanChange)
                    onSendSuccessMessage("Bilan reçu par le serveur" + (result.documentId?.let { " (référence $it)." } ?: "."))
                }
                queued?.queued == true -> {
                    closeExportedBilan(context, exported, "En attente d'envoi", latest, draftGeneration, onBilanChange)
                    status.value = "Envoi impossible pour l'instant (${result.message}) : bilan conservé dans le Centre des envois."
                }
                else -> status.value = "Envoi impossible : ${result.message}"
            }
        }
    }
}
