/*
 * Renders the editable card for one route-sheet mission in Jetpack Compose: a header with annex
 * and delete actions, the text, address, dropdown and time fields, the service snapshot fields,
 * and the patient document list. Every value shown is read from the mission argument and not kept
 * in local state. Each edit is handed to a handler together with the mission, the shared sheet
 * state, the context and the status state. Deleting a mission and capturing a document work
 * through the MutableState holders and activity launchers the caller passes in.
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
 * Draws one mission at position index. Its clicks change state through the handlers it calls or
 * through the MutableState parameters it holds.
 */
@Composable
private fun MissionCardContent(
    mission: RouteSheetMission,
    index: Int,
    invoiceAnnexEntitled: Boolean,
    context: Context,
    bilan: BilanData,
    sheet: MutableState<RouteSheetData>,
    annexDraft: MutableState<InvoiceAnnexData?>,
    missionPendingDeletion: MutableState<RouteSheetMission?>,
    status: MutableState<String>,
    pendingDocumentMissionId: MutableState<String?>,
    routeDocumentCamera: ManagedActivityResultLauncher<Uri, Boolean>,
    routeDocumentPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingDocumentCapturePath: MutableState<String?>,
    pendingDocumentDestinationPath: MutableState<String?>,
    routeDocumentPreview: MutableState<PhotoItem?>
) {
    Column(Modifier.padding(14.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // index is zero-based, so index 0 shows "MISSION 1". The colour comes from
            // transportOutcome applied to "typeIssue • destination". The type label further down
            // builds the same string, so both texts get the same colour.
            Text("MISSION ${index + 1}", color = Color(transportOutcome("${mission.typeIssue} • ${mission.destination}").screenColor), fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The annex button is shown only when invoiceAnnexEntitled is true. Its click
                // passes bilan, sheet and annexDraft to routeSheetAction.
                if (invoiceAnnexEntitled) {
                    OutlinedButton(
                        onClick = {
                            routeSheetAction(
                                context = context,
                                mission = mission,
                                bilan = bilan,
                                sheet = sheet,
                                annexDraft = annexDraft
                            )
                        }
                    ) {
                        Text("Annexe / Émettre")
                    }
                }
                // The click does not remove anything itself. It only stores this mission in
                // missionPendingDeletion, and whatever observes that state acts on it.
                OutlinedButton(
                    onClick = { missionPendingDeletion.value = mission },
                    border = BorderStroke(1.dp, uiRed)
                ) {
                    Text("Supprimer", color = uiRed, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Weights 1 and 2 give the file number one third of the row and the patient name two
            // thirds.
            Field("N° dossier", mission.numeroDossier, { value ->
                missionNumberChanged(mission, sheet, context, status, value)
            }, Modifier.weight(1f))
            Field("Patient", mission.patient, { value -> patientChanged(mission, sheet, context, status, value) }, Modifier.weight(2f))
        }
        // The earlier pickup choice is looked up under the key "pickup". When addressSelections is
        // null, the selection passed in is null.
        AddressAutocomplete(
            "Prise en charge",
            mission.priseEnCharge,
            mission.addressSelections?.get("pickup"),
            { text, selection ->
                pickupSelected(mission, sheet, context, status, text, selection)
            }
        )
        // This dropdown and the autocomplete below both show and edit mission.destination, through
        // different handlers. A choice made in one appears in the other after recomposition.
        HospitalDestinationDropdown(
            label = "DESTINATION",
            value = mission.destination,
            onSelected = { value -> destinationDropdownSelected(mission, sheet, context, status, value) }
        )
        AddressAutocomplete(
            "Destination (modifiable)",
            mission.destination,
            mission.addressSelections?.get("destination"),
            { text, selection ->
                destinationSelected(mission, sheet, context, status, text, selection)
            }
        )
        // Each of the three time fields has weight 1, so they split the row into equal thirds.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field(
                "Heure appel",
                mission.heureAppel,
                { value -> callTimeChanged(mission, sheet, context, status, value) },
                Modifier.weight(1f)
            )
            Field(
                "Heure prise en charge",
                mission.heurePriseEnCharge,
                { value -> pickupTimeChanged(mission, sheet, context, status, value) },
                Modifier.weight(1f)
            )
            Field(
                "Heure dépose",
                mission.heureDeposee,
                { value -> dropTimeChanged(mission, sheet, context, status, value) },
                Modifier.weight(1f)
            )
        }
        // heureFinMission may be null. orEmpty shows a null end time as an empty field.
        Field(
            "Heure de fin",
            mission.heureFinMission.orEmpty(),
            { value -> endTimeChanged(mission, sheet, context, status, value) },
            Modifier.fillMaxWidth()
        )
        // The dropdown shows typeIssue only when it is one of ROUTE_SHEET_TRANSPORT_TYPES. If free
        // text typed in the editable field below is not in that list, the dropdown shows blank
        // while the bold label still shows the text.
        ServiceStringDropdown(
            label = "Type de transport",
            value = mission.typeIssue.takeIf { it in ROUTE_SHEET_TRANSPORT_TYPES }.orEmpty(),
            options = ROUTE_SHEET_TRANSPORT_TYPES,
            onSelected = { value ->
                transportTypeSelected(mission, sheet, context, status, value)
            }
        )
        // Shows the raw typeIssue whether or not it matches a listed option.
        Text(
            mission.typeIssue,
            color = Color(transportOutcome("${mission.typeIssue} • ${mission.destination}").screenColor),
            fontWeight = FontWeight.Bold
        )
        Field(
            "Type de transport (modifiable)",
            mission.typeIssue,
            { value ->
                transportTypeChanged(mission, sheet, context, status, value)
            }
        )
        // Each of the four service snapshot values below may be null and is shown as an empty
        // field. Each one has its own handler.
        Text("SERVICE DE RÉFÉRENCE DE CETTE MISSION", color = uiMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field("Créneau", mission.serviceShiftSnapshot.orEmpty(), { value ->
                slotChanged(mission, sheet, context, status, value)
            }, Modifier.weight(1f))
            Field("Équipage", mission.serviceCrewSnapshot.orEmpty(), { value ->
                crewChanged(mission, sheet, context, status, value)
            }, Modifier.weight(2f))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field("Véhicule", mission.serviceVehicleSnapshot.orEmpty(), { value ->
                vehicleChanged(mission, sheet, context, status, value)
            }, Modifier.weight(1f))
            Field("Immatriculation", mission.serviceRegistrationSnapshot.orEmpty(), { value ->
                registrationChanged(mission, sheet, context, status, value)
            }, Modifier.weight(1f))
        }
        Field("Observations", mission.observations, { value ->
            observationsChanged(mission, sheet, context, status, value)
        }, Modifier, 2)
        Spacer(Modifier.height(4.dp))
        // A null documentsPatient counts as an empty list, so the heading reads 0.
        Text("DOCUMENTS DU PATIENT — ${mission.documentsPatient.orEmpty().size}", color = uiText, fontWeight = FontWeight.Bold)
        Text(
            "Les photos restent liées uniquement à cette mission et seront annexées à la feuille de route destinée au Bureau.",
            color = uiMuted,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(8.dp))
        // The whole capture flow is handed off in one call. It receives both launchers and the
        // three pending states for mission id, capture path and destination path.
        Button(
            onClick = {
                submitRouteDocument(
                    mission = mission,
                    context = context,
                    routeDocumentCamera = routeDocumentCamera,
                    routeDocumentPermission = routeDocumentPermission,
                    pendingDocumentMissionId = pendingDocumentMissionId,
                    pendingDocumentCapturePath = pendingDocumentCapturePath,
                    pendingDocumentDestinationPath = pendingDocumentDestinationPath,
                    status = status
                )
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
            // Disabled while a document capture is already pending
            enabled = pendingDocumentMissionId.value.isNullOrBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = uiBlue, contentColor = readableContentColor(uiBlue))
        ) { Text("AJOUTER UN DOCUMENT", fontWeight = FontWeight.Bold) }
        // A null list draws no rows. Rows are numbered from one in list order, so the first
        // document reads "Document 1".
        mission.documentsPatient.orEmpty().forEachIndexed { documentIndex, document ->
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Document ${documentIndex + 1} — ${document.dateTime}", modifier = Modifier.weight(1f), color = uiText, fontSize = 13.sp)
                // Viewing does not navigate anywhere itself. It passes the document to
                // previewRouteDocument along with routeDocumentPreview and status.
                OutlinedButton(
                    onClick = {
                        previewRouteDocument(document, routeDocumentPreview, status)
                    }
                ) { Text("Voir") }
                // deleteRouteDocument is called straight from the click with the shared sheet
                // state. It skips the pending-state step that mission deletion uses.
                TextButton(
                    onClick = {
                        deleteRouteDocument(
                            mission = mission,
                            document = document,
                            sheet = sheet,
                            context = context,
                            status = status
                        )
                    }
                ) { Text("Supprimer", color = uiRed) }
            }
        }
    }
}
