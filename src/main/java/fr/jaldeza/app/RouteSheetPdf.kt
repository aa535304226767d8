package fr.jaldeza.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * The route sheet on paper. The Bureau's copy also carries each mission's patient documents;
 * the printed or shared copy does not, since it may leave the service.
 */
fun createRouteSheetPdf(context: Context, sheet: RouteSheetData, withDocuments: Boolean): File? {
    val pdf = PdfTextDocument("Feuille de route ${sheet.date}")
    pdf.heading("FEUILLE DE ROUTE — ${sheet.date}")
    pdf.line("Véhicule", sheet.vehicule)
    pdf.line("Immatriculation", sheet.immatriculation)
    pdf.line("Équipage", sheet.equipage)
    if (sheet.crew.isNotBlank()) pdf.line("Composition de l'équipage", sheet.crew)
    pdf.line("Début réel du service", sheet.heureDebutService)
    pdf.line("Fin réelle du service", sheet.heureFinService)
    pdf.line("Pause", listOfNotNull(sheet.heurePause, sheet.heureFinPause).filter { it.isNotBlank() }.joinToString(" → "))
    pdf.line("Observations", sheet.observations)
    sheet.missions.forEachIndexed { index, mission ->
        pdf.heading("MISSION ${index + 1}")
        pdf.line("N° dossier", mission.numeroDossier)
        pdf.line("Patient", mission.patient)
        pdf.line("Prise en charge", mission.priseEnCharge)
        pdf.line("Destination", mission.destination)
        pdf.line("Heures (appel / prise en charge / dépose / fin)", listOf(mission.heureAppel, mission.heurePriseEnCharge, mission.heureDeposee, mission.heureFinMission.orEmpty()).joinToString(" / "))
        pdf.line("Type de transport", mission.typeIssue)
        pdf.line("Service", listOfNotNull(mission.serviceShiftSnapshot, mission.serviceCrewSnapshot, mission.serviceVehicleSnapshot, mission.serviceRegistrationSnapshot).filter { it.isNotBlank() }.joinToString(" — "))
        pdf.line("Observations", mission.observations)
        pdf.line("Documents du patient", mission.documentsPatient.orEmpty().size.toString())
    }
    pdf.heading("SIGNATURE")
    if (sheet.signaturePoints.isEmpty()) pdf.text("Feuille non signée.") else {
        pdf.line("Signée le", sheet.signedAt)
        pdf.signature(sheet.signaturePoints)
    }
    if (withDocuments) {
        sheet.missions.forEachIndexed { index, mission ->
            mission.documentsPatient.orEmpty().forEachIndexed { documentIndex, document ->
                pdf.heading("MISSION ${index + 1} — document ${documentIndex + 1} (${document.dateTime})")
                val bitmap = decodePhotoBitmap(context, document.path, 1600, document.rotationDegrees)
                if (bitmap == null) pdf.text("Document illisible sur la tablette.") else {
                    pdf.image(bitmap)
                    bitmap.recycle()
                }
            }
        }
    }
    return pdf.writeTo(pdfWorkFile(context, "feuille_route_${System.nanoTime()}.pdf"))
}

/** The upload API files every document under a mission; the route sheet's is its service's day. */
fun routeSheetBilan(sheet: RouteSheetData): BilanData =
    BilanData(
        missionTrackingId = "feuille-route-${sheet.serviceId.ifBlank { pdfFileName(sheet.date) }}",
        date = sheet.date,
        equipage = sheet.equipage,
        motif = "Feuille de route",
    )

/** Worker side of "Exporter": builds the PDF, then hands it to ExportPdfTask on the main thread. */
internal class ExportPdfWork(
    private val context: Context,
    private val snapshot: RouteSheetData,
    private val scope: ColumnScope,
    private val operationInProgress: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val pdf = runCatching { createRouteSheetPdf(context, snapshot, withDocuments = false) }.getOrNull()
        updateUi(context, ExportPdfTask(pdf, scope, operationInProgress, status, context, snapshot))
    }
}

/** Worker side of "Envoyer au Bureau": PDF with the documents, upload, then the result on screen. */
internal class SendToBureauWork(
    private val context: Context,
    private val snapshot: RouteSheetData,
    private val scope: ColumnScope,
    private val operationInProgress: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val pdf = runCatching { createRouteSheetPdf(context, snapshot, withDocuments = true) }.getOrNull()
        val result = pdf?.let { uploadPdfToServerDetailed(context, it, routeSheetBilan(snapshot), kind = "route_sheet") }
            ?: UploadResult(false, null, "PDF non créé", false)
        pdf?.delete()
        updateUi(context, BureauUploadDone(result, operationInProgress, status))
    }
}

/** Offers the sheet to print or share apps; works on a copy, since the caller deletes its PDF. */
fun shareRouteSheetPdf(context: Context, pdf: File, sheet: RouteSheetData) {
    offerPdf(context, pdf, "Feuille_de_route_${pdfFileName(sheet.date)}.pdf", Intent.ACTION_SEND, "Imprimer ou partager la feuille de route")
}

/** Opens a PDF (plain or sealed) in a viewer, under fileName. Throws when no copy can be made. */
fun previewRouteSheetPdf(context: Context, pdf: File, fileName: String, chooserTitle: String) {
    offerPdf(context, pdf, fileName, Intent.ACTION_VIEW, chooserTitle)
}
