/*
 * Hosts the route sheet screen. It loads the active service and the current sheet once, then keeps
 * the sheet, the signature strokes, a status line and one busy flag in Compose state, and hands
 * these to small action objects that save each edit. Missions are drawn as cards keyed by id, and
 * the camera capture relies on two activity-result launchers whose callbacks finish or clear the
 * pending document. Printing, preview and sending to the Bureau run on a worker thread, share the
 * flag that disables their buttons, and report back through updateUi. Dialogs for recovery,
 * mission deletion, the invoice annex and the document preview appear when their state is set.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.concurrent.thread

/**
 * The day's route sheet: vehicle, crew, times, missions, signature; exported, previewed or sent to
 * the Bureau as a PDF. The sheet belongs to the active service and is saved at every edit.
 */
@Composable
fun RouteSheetScreen(context: Context, bilan: BilanData, onBack: () -> Unit) {
    // These are remembered without keys, so the service, the sheet and the vehicle directory are
    // read once and not reloaded while the screen stays composed.
    val activeService = remember { loadActiveAmbuService(context) }
    val sheet = remember { mutableStateOf(currentRouteSheet(context, activeService)) }
    // Strokes are kept apart from the sheet as Offsets for drawing. They start from the saved
    // points, and the export, preview and send actions all receive them.
    val strokes = remember { mutableStateOf(pointsToSignature(sheet.value.signaturePoints)) }
    val status = remember { mutableStateOf("") }
    val operationInProgress = remember { mutableStateOf(false) }
    // Null means no deletion dialog; a mission placed here opens the confirmation below.
    val missionPendingDeletion = remember { mutableStateOf<RouteSheetMission?>(null) }
    // An annex draft with a blank missionId means the annex dialog is closed.
    val annexDraft = remember { mutableStateOf(InvoiceAnnexData()) }
    val routeDocumentPreview = remember { mutableStateOf<PhotoItem?>(null) }
    val showRouteRecovery = remember { mutableStateOf(false) }
    val recoveryCandidate = remember { mutableStateOf<RouteSheetData?>(null) }
    // The camera activity may outlive this composition: the capture in flight survives it.
    val pendingDocumentMissionId = rememberSaveable { mutableStateOf("") }
    val pendingDocumentCapturePath = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingDocumentDestinationPath = rememberSaveable { mutableStateOf<String?>(null) }
    // This is read once; when it is false, neither the sheet's nor the annex's Bureau button is
    // drawn.
    val bureauAllowed = remember { operationalFeatureAllowed(context, "feature_send_bureau_v1") }
    val vehicleDirectory = remember { loadServiceVehicles(context) }

    // Every camera result, whether a photo was taken or not, goes through
    // finishRouteDocumentCapture, which then clears the pending capture.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        finishRouteDocumentCapture(context, sheet, status, pendingDocumentMissionId, pendingDocumentCapturePath, pendingDocumentDestinationPath, taken)
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val capture = pendingDocumentCapturePath.value
        // After a grant, the camera is launched with the capture file recorded before the request.
        // Returning here keeps the pending states for the camera callback; a denial, a lost path
        // or a failed launch falls through and clears them.
        if (granted && capture != null && runCatching { camera.launch(sharedFileUri(context, File(capture))) }.isSuccess) return@rememberLauncherForActivityResult
        clearPendingRouteDocument(pendingDocumentMissionId, pendingDocumentCapturePath, pendingDocumentDestinationPath)
        // The message tells a denied permission apart from a camera that could not be started.
        status.value = if (granted) "Appareil photo indisponible sur cette tablette." else "Autorisation de l'appareil photo refusée."
    }

    FormScreen(
        title = "Feuille de route",
        subtitle = activeService?.let { "Service du ${it.startedAt} — ${it.crewLabel().orEmpty()}" } ?: "Aucun service actif : la feuille n'est rattachée à aucun service.",
        onBack = onBack,
        onBottomBack = onBack,
        backLabel = "RETOUR",
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) { RouteSheetFields(sheet, context, status) }
        if (vehicleDirectory.isNotEmpty()) {
            // The selected value is always empty, so this works as a one-shot picker; what a pick
            // writes is decided by RouteSheetVehicleSelected.
            ServiceStringDropdown("Véhicule enregistré", "", vehicleDirectory.map { it.displayName() }, RouteSheetVehicleSelected(vehicleDirectory, sheet, context, status))
        }
        Field("Équipage", sheet.value.equipage, EquipageTextHandler(sheet, context, status))
        // Members whose full name is blank are left out; when none remain, the dropdown is not
        // drawn.
        val members = activeService?.members.orEmpty().map { it.fullName() }.filter { it.isNotBlank() }
        if (members.isNotEmpty()) ServiceStringDropdown("Ajouter un équipier du service", "", members, EquipageSelectedHandler(sheet, context, status))
        Field("Composition de l'équipage (noms, qualifications)", sheet.value.crew, CrewTextHandler(sheet, context, status))
        // ServiceTimesRowContent returns a function over RowScope, which is called here with this
        // Row's scope.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) { ServiceTimesRowContent(sheet, context, status)(this) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) { PauseTimesRowContent(sheet, context, status)(this) }
        Field("Observations", sheet.value.observations, RouteSheetObservationsChange(sheet, context, status), minLines = 3)

        Text("MISSIONS — ${sheet.value.missions.size}", color = uiText, fontWeight = FontWeight.Bold)
        sheet.value.missions.forEachIndexed { index, mission ->
            key(mission.id) {
                Card(Modifier.fillMaxWidth()) {
                    with(
                        RouteSheetMissionContent(
                            mission, index, bureauAllowed, context, bilan, sheet, annexDraft, missionPendingDeletion, status,
                            pendingDocumentMissionId, camera, permission, pendingDocumentCapturePath, pendingDocumentDestinationPath,
                            routeDocumentPreview,
                        ),
                    ) { Content() }
                }
            }
        }
        OutlinedButton(onClick = RouteSheetAddMissionAction(context, sheet, status), modifier = Modifier.fillMaxWidth()) {
            Text("AJOUTER UNE MISSION", fontWeight = FontWeight.Bold)
        }

        Text("SIGNATURE DE L'ÉQUIPAGE", color = uiText, fontWeight = FontWeight.Bold)
        // Each finished stroke goes through RouteSheetStrokesChanged, which gets both the stroke
        // state and the sheet.
        RouteSheetSignaturePad(strokes.value, RouteSheetStrokesChanged(strokes, sheet, context, status))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (sheet.value.signedAt.isBlank()) "Non signée" else "Signée le ${sheet.value.signedAt}", color = uiMuted)
            if (strokes.value.isNotEmpty()) {
                // Clearing the signature uses the same handler, called with an empty list.
                TextButton(onClick = { RouteSheetStrokesChanged(strokes, sheet, context, status)(emptyList()) }) { Text("Effacer la signature") }
            }
        }
        RouteSheetStatusText(status)

        // One flag covers every long action: while one runs, the export, preview, send and
        // recovery buttons are all disabled together.
        val idle = !operationInProgress.value
        Button(onClick = ExportPdfAction(operationInProgress, status, sheet, strokes, context, this), enabled = idle, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
            Text("IMPRIMER / PARTAGER LA FEUILLE", fontWeight = FontWeight.Bold)
        }
        OutlinedButton(onClick = { previewCurrentRouteSheet(context, sheet.value, strokes.value, operationInProgress, status) }, enabled = idle, modifier = Modifier.fillMaxWidth()) {
            PreviewCurrentSheetButtonText(this)
        }
        if (bureauAllowed) {
            Button(onClick = SendToBureauAction(operationInProgress, status, sheet, strokes, context, this), enabled = idle, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
                Text("ENVOYER AU BUREAU", fontWeight = FontWeight.Bold)
            }
        }
        // The dialog opens only when loadRouteSheetRecoveryCandidate finds a sheet; otherwise the
        // status says there is none to recover.
        OutlinedButton(
            onClick = {
                recoveryCandidate.value = loadRouteSheetRecoveryCandidate(context, sheet.value)
                showRouteRecovery.value = recoveryCandidate.value != null
                if (recoveryCandidate.value == null) status.value = "Aucune autre feuille locale à récupérer."
            },
            enabled = idle,
            modifier = Modifier.fillMaxWidth(),
        ) { RecoverLocalSheetButtonText(this) }
    }

    val candidate = recoveryCandidate.value
    // Both checks are needed, because hiding the dialog resets only showRouteRecovery and leaves
    // the candidate set.
    if (showRouteRecovery.value && candidate != null) {
        AlertDialog(
            onDismissRequest = HideRouteRecoveryAction(showRouteRecovery),
            title = { Text("Récupérer une feuille locale") },
            text = { Text("Feuille du ${candidate.date} — ${candidate.vehicule} — ${candidate.missions.size} mission(s). La feuille actuelle est archivée et la feuille récupérée devra être signée de nouveau.") },
            confirmButton = { TextButton(onClick = RestoreCandidateAction(context, candidate, sheet, strokes, status, showRouteRecovery)) { Text("RÉCUPÉRER") } },
            dismissButton = { TextButton(onClick = HideRouteRecoveryAction(showRouteRecovery)) { Text("Annuler") } },
        )
    }
    // The text falls back to "Mission sans dossier" when the file number and the patient are both
    // blank.
    missionPendingDeletion.value?.let { mission ->
        AlertDialog(
            onDismissRequest = { missionPendingDeletion.value = null },
            title = { Text("Supprimer la mission ?") },
            text = { Text("${mission.numeroDossier} ${mission.patient}".trim().ifBlank { "Mission sans dossier" } + " et ses documents seront retirés de la feuille de route.") },
            confirmButton = { TextButton(onClick = { deleteRouteSheetMission(context, sheet, status, mission); missionPendingDeletion.value = null }) { Text("SUPPRIMER", color = uiRed) } },
            dismissButton = { TextButton(onClick = { missionPendingDeletion.value = null }) { Text("Annuler") } },
        )
    }
    // The dialog shows while something holds a draft with a non-blank missionId; dismissing or
    // closing it resets the draft to an empty InvoiceAnnexData.
    if (annexDraft.value.missionId.isNotBlank()) InvoiceAnnexDialog(context, annexDraft, bureauAllowed)
    routeDocumentPreview.value?.let { document ->
        val bitmap = remember(document.path) { decodePhotoBitmap(context, document.path, 1600, document.rotationDegrees) }
        AlertDialog(
            onDismissRequest = { routeDocumentPreview.value = null },
            title = { Text("Document du ${document.dateTime}") },
            text = { if (bitmap == null) Text("Document illisible.") else Image(bitmap.asImageBitmap(), contentDescription = "Document du patient") },
            confirmButton = { TextButton(onClick = { routeDocumentPreview.value = null }) { Text("Fermer") } },
        )
    }
}

/** Finger strokes; a stroke is handed over when the finger lifts, so each one is saved once. */
@Composable
internal fun RouteSheetSignaturePad(strokes: List<List<Offset>>, onStrokesChange: (List<List<Offset>>) -> Unit) {
    // The stroke being drawn lives only here and is painted with the saved ones until the finger
    // lifts.
    var current by remember { mutableStateOf(emptyList<Offset>()) }
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(160.dp)
            .border(1.dp, Color.Gray)
            .semantics { contentDescription = "Zone de signature" }
            .pointerInput(strokes) {
                // pointerInput is keyed on strokes, so the gesture handler restarts with the new
                // list after each save and onDragEnd appends to the current list. A stroke of a
                // single point, such as a tap, is dropped.
                detectDragGestures(
                    onDragStart = { current = listOf(it) },
                    onDrag = { change, _ -> current = current + change.position },
                    onDragEnd = {
                        if (current.size > 1) onStrokesChange(strokes + listOf(current))
                        current = emptyList()
                    },
                )
            },
    ) {
        (strokes + listOf(current)).forEach { stroke ->
            stroke.zipWithNext().forEach { (a, b) -> drawLine(Color.Black, a, b, strokeWidth = 3f) }
        }
    }
}

/** Removes the mission once confirmed, and its sealed documents with it. */
private fun deleteRouteSheetMission(context: Context, sheet: MutableState<RouteSheetData>, status: MutableState<String>, mission: RouteSheetMission) {
    // The documents are looked up in the sheet read before the update, since the updated sheet no
    // longer holds the mission.
    val current = sheet.value
    // Files are deleted only when updateSheet reports a successful save, so a failed save keeps
    // the mission and its documents together.
    if (updateSheet(context, sheet, status, current.copy(missions = current.missions.filterNot { it.id == mission.id }))) {
        current.missions.firstOrNull { it.id == mission.id }?.documentsPatient.orEmpty().forEach { runCatching { File(it.path).delete() } }
        status.value = "Mission supprimée de la feuille de route."
    }
}

/** "Visualiser la feuille actuelle": the sheet as it would print, signature included. */
private fun previewCurrentRouteSheet(
    context: Context,
    sheet: RouteSheetData,
    strokes: List<List<Offset>>,
    operationInProgress: MutableState<Boolean>,
    status: MutableState<String>,
) {
    // The flag is set on the calling thread before the worker starts, so the buttons are disabled
    // at once.
    operationInProgress.value = true
    // The points are rebuilt from the strokes on screen, so the preview shows the signature as
    // drawn, whatever signaturePoints the sheet holds.
    val snapshot = sheet.copy(signaturePoints = signatureToPoints(strokes))
    thread(name = "jaldeza-route-preview") {
        val pdf = runCatching { createRouteSheetPdf(context, snapshot, withDocuments = false) }.getOrNull()
        // Back through updateUi, the flag is cleared and a status is set whatever the outcome.
        updateUi(context) {
            operationInProgress.value = false
            status.value = when {
                pdf == null -> "Erreur pendant la génération du PDF."
                // A preview that opens leaves the status empty; one that throws reports that no
                // viewer could open the PDF.
                runCatching { previewRouteSheetPdf(context, pdf, "Feuille_de_route.pdf", "Visualiser la feuille de route") }.isSuccess -> ""
                else -> "PDF créé, mais aucune visionneuse n'a pu l'ouvrir."
            }
            // The PDF is deleted in every case, once previewRouteSheetPdf has been called.
            pdf?.delete()
        }
    }
}

/** The annex of one mission: printed, or sent to the Bureau; either issues it and keeps it. */
@Composable
private fun InvoiceAnnexDialog(context: Context, annexDraft: MutableState<InvoiceAnnexData>, bureauAllowed: Boolean) {
    val annex = annexDraft.value
    // Both states are keyed on the mission id, so another mission's annex starts with no status
    // and not busy.
    val annexStatus = remember(annex.missionId) { mutableStateOf("") }
    val busy = remember(annex.missionId) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { annexDraft.value = InvoiceAnnexData() },
        title = { Text("Annexe de facturation") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                annex.lines().forEach { (label, value) -> Text("$label : ${value.ifBlank { "—" }}", color = uiText) }
                if (annex.issuedAt.isNotBlank()) Text("Émise le ${annex.issuedAt}", color = uiMuted)
                // Both buttons go through issueInvoiceAnnex; send chooses between printing or
                // sharing and uploading.
                Button(onClick = { issueInvoiceAnnex(context, annexDraft, annexStatus, busy, send = false) }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) {
                    PrintAnnexButtonText(this)
                }
                if (bureauAllowed) {
                    Button(onClick = { issueInvoiceAnnex(context, annexDraft, annexStatus, busy, send = true) }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) {
                        SendAnnexToBureauButtonText(this)
                    }
                }
                if (annexStatus.value.isNotBlank()) Text(annexStatus.value, color = uiText, fontWeight = FontWeight.Bold)
            }
        },
        confirmButton = { TextButton(onClick = { annexDraft.value = InvoiceAnnexData() }) { Text("Fermer") } },
    )
}

private fun issueInvoiceAnnex(
    context: Context,
    annexDraft: MutableState<InvoiceAnnexData>,
    annexStatus: MutableState<String>,
    busy: MutableState<Boolean>,
    send: Boolean,
) {
    // The first issue stamps issuedAt; later prints or sends keep that first time.
    val issued = annexDraft.value.let { it.copy(issuedAt = it.issuedAt.ifBlank { currentDateTime() }) }
    // Nothing is generated unless the stamped annex is saved first; on failure the draft keeps its
    // earlier issuedAt.
    if (!saveInvoiceAnnex(context, issued)) {
        annexStatus.value = "Enregistrement sécurisé de l'annexe impossible."
        return
    }
    // The stamped annex replaces the draft, so the dialog shows "Émise le" straight away.
    annexDraft.value = issued
    busy.value = true
    annexStatus.value = if (send) "Envoi de l'annexe au Bureau..." else "Génération de l'annexe..."
    // PDF creation and the upload run off the UI thread, while busy disables both buttons.
    thread(name = "jaldeza-annex") {
        val pdf = createInvoiceAnnexPdf(context, issued)
        val upload = if (send) {
            pdf?.let { uploadPdfToServerDetailed(context, it, BilanData(missionTrackingId = issued.missionId, date = issued.date, motif = "Annexe de facturation"), kind = "invoice_annex") }
                ?: UploadResult(false, null, "PDF non créé", false)
        } else {
            null
        }
        updateUi(context) {
            busy.value = false
            // Order matters: a missing PDF wins, then an upload result, and only the print path
            // offers the file to other apps. With send true and a PDF created, the upload is
            // reported and no chooser opens.
            annexStatus.value = when {
                pdf == null -> "Impossible de créer le PDF de l'annexe."
                upload != null -> if (upload.success) "Annexe envoyée au Bureau." else "Envoi impossible : ${upload.message}"
                runCatching { offerPdf(context, pdf, "Annexe_${pdfFileName(issued.numeroDossier.ifBlank { issued.date })}.pdf", android.content.Intent.ACTION_SEND, "Imprimer ou partager l'annexe") }.isSuccess -> "Annexe prête à être imprimée ou partagée."
                else -> "PDF créé, mais aucune application n'a pu l'ouvrir."
            }
            // The temporary PDF is deleted after either path.
            pdf?.delete()
        }
    }
}
