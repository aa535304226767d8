package fr.jaldeza.app

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * A PDF that leaves the tablet is the bilan's document of record: the bilan is closed, so later
 * edits cannot silently differ from it, and the history keeps what left. The latest bilan is
 * closed, not the snapshot, so a write that landed meanwhile is kept; a closed draft is left alone.
 */
internal fun closeExportedBilan(
    context: Context,
    exported: BilanData,
    outcome: String,
    latest: State<BilanData>,
    draftGeneration: Long,
    onBilanChange: (BilanData) -> Unit,
) {
    recordBilanHistory(context, exported, outcome)
    if (draftWriteFence.isCurrent(draftGeneration)) onBilanChange(latest.value.copy(bilanCloture = true))
}

/**
 * "Visualiser" or "Partager" on the export screen, run off the main thread: writes the PDF of the
 * bilan as it was when tapped, then opens it on the main thread.
 */
internal class BilanPdfTask(
    private val context: Context,
    private val exported: BilanData,
    private val missionReport: String?,
    private val share: Boolean,
    private val latest: State<BilanData>,
    private val draftGeneration: Long,
    private val onBilanChange: (BilanData) -> Unit,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val pdf = writeBilanPdf(context, exported, missionReport)
        runOnMainThread(context) {
            busy.value = false
            // The shared copy is what other apps read; the work file is not needed once offered.
            val offered = pdf != null && runCatching {
                offerPdf(
                    context, pdf, pdf.name,
                    if (share) Intent.ACTION_SEND else Intent.ACTION_VIEW,
                    if (share) "Partager le bilan" else "Visualiser le bilan",
                )
            }.isSuccess
            pdf?.delete()
            status.value = when {
                pdf == null -> "PDF non créé : écriture impossible."
                !offered -> "PDF créé, mais aucune application ne peut l'ouvrir sur cette tablette."
                share -> "PDF partagé.".also {
                    closeExportedBilan(context, exported, "PDF partagé", latest, draftGeneration, onBilanChange)
                }
                else -> "PDF ouvert pour vérification."
            }
        }
    }
}
