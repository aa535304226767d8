package fr.jaldeza.app

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands the PDF to a viewer or to the share sheet. False when no app can take it (or the file
 * cannot be offered), so the screen says so instead of failing silently.
 */
internal fun openBilanPdf(context: Context, pdf: File, share: Boolean): Boolean = runCatching {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", pdf)
    val intent = if (share) {
        Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
    } else {
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
    }
    context.startActivity(
        Intent.createChooser(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), if (share) "Partager le bilan" else "Visualiser le bilan")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}.isSuccess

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
    onExportPdf: (BilanData) -> Unit,
) {
    recordBilanHistory(context, exported, outcome)
    if (draftWriteFence.isCurrent(draftGeneration)) onExportPdf(latest.value.copy(bilanCloture = true))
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
    private val onExportPdf: (BilanData) -> Unit,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val pdf = runCatching { writeBilanPdf(context, exported, missionReport) }
        runOnMainThread(context) {
            busy.value = false
            val file = pdf.getOrNull()
            status.value = when {
                file == null -> "PDF non créé : ${pdf.exceptionOrNull()?.message ?: "erreur d'écriture"}"
                !openBilanPdf(context, file, share) -> "PDF créé, mais aucune application ne peut l'ouvrir sur cette tablette."
                share -> "PDF partagé.".also {
                    closeExportedBilan(context, exported, "PDF partagé", latest, draftGeneration, onExportPdf)
                }
                else -> "PDF ouvert pour vérification."
            }
        }
    }
}
