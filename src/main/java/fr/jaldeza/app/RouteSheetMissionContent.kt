/*
 * Draws the editable card for one route-sheet mission in Jetpack Compose. It has a header with the
 * mission number, an optional annex button and a delete button, then editors for addresses,
 * destination, times, transport type, service, vehicle and observations, and finally the patient
 * documents section. This class does not change the mission itself. Each control gets a small
 * action object built from the mission and the shared MutableState holders, such as sheet, status
 * and the pending-document holders, so edits reach the caller through those holders and cause
 * recomposition.
 */
package fr.jaldeza.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The MutableState parameters belong to the caller and are passed on unchanged to every action
 * object, so any write an action makes is seen by the screen that owns this card.
 */
internal class RouteSheetMissionContent(
    private val mission: RouteSheetMission,
    private val index: Int,
    private val invoiceAnnexEntitled: Boolean,
    private val context: Context,
    private val bilan: BilanData,
    private val sheet: MutableState<RouteSheetData>,
    private val annexDraft: MutableState<InvoiceAnnexData>,
    private val missionPendingDeletion: MutableState<RouteSheetMission?>,
    private val status: MutableState<String>,
    private val pendingDocumentMissionId: MutableState<String>,
    private val routeDocumentCamera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val routeDocumentPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingDocumentCapturePath: MutableState<String?>,
    private val pendingDocumentDestinationPath: MutableState<String?>,
    private val routeDocumentPreview: MutableState<PhotoItem?>,
) {

    @Composable
    fun androidx.compose.foundation.layout.ColumnScope.Content() {
        Column(Modifier.padding(14.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label is 1-based, so index 0 shows "MISSION 1". Its colour comes from
                // transportOutcome on typeIssue and destination joined with " • ", the same string
                // used for the type label further down, so both texts share a colour.
                Text(
                    "MISSION ${index + 1}",
                    color = Color(transportOutcome(mission.typeIssue + " • " + mission.destination).screenColor),
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    Modifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The annex button appears only when invoiceAnnexEntitled is true. Its action
                    // also receives bilan and annexDraft, not just the sheet.
                    if (invoiceAnnexEntitled) {
                        OutlinedButton(
                            onClick = RouteSheetAnnexRefreshAction(context, mission, bilan, sheet, annexDraft),
                        ) { Text("Annexe") }
                    }
                    // This button only hands the mission to the confirmation dialog through
                    // missionPendingDeletion.
                    OutlinedButton(
                        onClick = RouteSheetDeleteMissionAction(mission, missionPendingDeletion),
                        border = BorderStroke(1.dp, uiRed),
                    ) { Text("Supprimer") }
                }
            }
            Spacer(Modifier.height(8.dp))
            // Each row helper is built and then called with this RowScope, so the fields it emits
            // are laid out inside this Row with 8 dp spacing.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) { RouteSheetFileNumberPatientRow(mission, sheet, context, status)(this) }
            // The pickup selection is looked up under the "pickup" key. When addressSelections is
            // null, the selection passed in is null.
            AddressAutocomplete("Prise en charge", mission.priseEnCharge, mission.addressSelections?.get("pickup"), PriseEnChargeSelection(mission, sheet, context, status))
            // The dropdown here and the autocomplete below both show mission.destination, through
            // different selection actions, so a change made in one appears in the other after
            // recomposition.
            HospitalDestinationDropdown("DESTINATION", mission.destination, DestinationSelection(mission, sheet, context, status))
            AddressAutocomplete("Destination (modifiable)", mission.destination, mission.addressSelections?.get("destination"), DestinationModifiedSelection(mission, sheet, context, status))
            Row(
                Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) { RouteSheetTimesRow(mission, sheet, context, status)(this) }
            // Only a known transport type is preselected in the dropdown
            ServiceStringDropdown("Type de transport", mission.typeIssue.takeIf { it in ROUTE_SHEET_TRANSPORT_TYPES }.orEmpty(), ROUTE_SHEET_TRANSPORT_TYPES, TransportTypeSelection(mission, sheet, context, status))
            // This shows the raw typeIssue, even a value the dropdown above leaves unselected
            // because it is not in ROUTE_SHEET_TRANSPORT_TYPES.
            Text(mission.typeIssue, color = Color(transportOutcome(mission.typeIssue + " • " + mission.destination).screenColor), fontWeight = FontWeight.Bold)
            // Free text typed here may fall outside the known types. In that case the dropdown
            // shows an empty value while this field and the label above keep the typed text.
            Field("Type de transport (modifiable)", mission.typeIssue, TypeIssueChange(mission, sheet, context, status))
            Text("SERVICE DE RÉFÉRENCE DE CETTE MISSION", color = uiMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) { RouteSheetServiceShiftCrewRow(mission, sheet, context, status)(this) }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) { RouteSheetVehicleRegistrationRow(mission, sheet, context, status)(this) }
            Field("Observations", mission.observations, RouteSheetMissionObservationsAction(mission, sheet, context, status), minLines = 2)
            Spacer(Modifier.height(4.dp))
            // orEmpty makes a null documentsPatient list count as 0.
            Text("DOCUMENTS DU PATIENT — ${mission.documentsPatient.orEmpty().size}", color = uiText, fontWeight = FontWeight.Bold)
            Text(
                "Les photos restent liées uniquement à cette mission et seront annexées à la feuille de route destinée au Bureau.",
                color = uiMuted,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            // A blank pendingDocumentMissionId means no capture is waiting. A non-blank id
            // disables this button, and the button of any other card built with the same holder.
            val canStart = pendingDocumentMissionId.value.isBlank()
            // The action receives both launchers and the pending id and path holders. The camera
            // and permission results come back through those launchers, outside this composable.
            Button(
                onClick = RouteDocumentCaptureAction(mission, context, routeDocumentCamera, routeDocumentPermission, pendingDocumentMissionId, pendingDocumentCapturePath, pendingDocumentDestinationPath, status),
                modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                enabled = canStart,
                colors = ButtonDefaults.buttonColors(containerColor = uiBlue),
            ) { Text("Déposer caméra") }
            // documentIndex starts at 0, so the first document is labelled "Document 1".
            mission.documentsPatient.orEmpty().forEachIndexed { documentIndex, document: PhotoItem ->
                Row(
                    Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Document ${documentIndex + 1} — ${document.dateTime}", modifier = Modifier.weight(1f), color = uiText, fontSize = 13.sp)
                    // Preview only hands this document and the status holder to the preview
                    // action, which gets routeDocumentPreview to work with.
                    OutlinedButton(onClick = RouteSheetDocumentPreviewAction(document, routeDocumentPreview, status)) { Text("Voir") }
                    // Removal passes the mission, this Row's scope, the document and the sheet
                    // holder to the action, so the list above shrinks on the next recomposition
                    // once the sheet changes.
                    TextButton(onClick = RouteSheetDocumentRemoveAction(mission, this@Row, document, sheet, context, status)) {
                        Text("Effacer", color = uiRed)
                    }
                }
            }
        }
    }
}
