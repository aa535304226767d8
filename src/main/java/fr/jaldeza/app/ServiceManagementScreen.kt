/*
 * Edits the service's vehicle, two crew members and sector in state keyed on the active service's
 * id. The save button builds an ActiveAmbuService, keeping the existing id and start time or
 * creating new ones. It persists the service before handing it to the shell. While a service is
 * open, pause and resume stamp times on its route sheet, and ending it needs a confirmation.
 * ServiceHistoryScreen lists ended services with the number of vehicle and material controls whose
 * serviceId matches each one.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID

/**
 * The day's service: vehicle, crew and sector, started, saved, paused and ended here. The shell
 * takes the saved service through onServiceChange; null means the service ended.
 */
@Composable
fun ServiceManagementScreen(
    context: Context,
    activeService: ActiveAmbuService?,
    onServiceChange: (ActiveAmbuService?) -> Unit,
    onOpenHistory: () -> Unit,
    onOpenVehicleControl: () -> Unit,
    onOpenMaterialControl: () -> Unit,
    onBack: () -> Unit,
) {
    // The vehicle directory is read once when the screen enters composition, so a vehicle saved
    // here appears in the dropdown only the next time the screen is opened.
    val vehicleDirectory = remember { loadServiceVehicles(context) }
    // Because these states are keyed on the id, edits survive recompositions for the same service
    // and are reseeded when another service id arrives. A missing crew slot starts as a blank
    // member.
    val vehicle = remember(activeService?.id) { mutableStateOf(activeService?.vehicle ?: ServiceVehicle()) }
    val member1 = remember(activeService?.id) { mutableStateOf(activeService?.members?.getOrNull(0) ?: ServiceCrewMember()) }
    val member2 = remember(activeService?.id) { mutableStateOf(activeService?.members?.getOrNull(1) ?: ServiceCrewMember()) }
    val secteur = remember(activeService?.id) { mutableStateOf(activeService?.secteur.orEmpty()) }
    // Status and the end confirmation are not keyed, so they outlast a change of service.
    val status = remember { mutableStateOf("") }
    val confirmEnd = remember { mutableStateOf(false) }

    FormScreen(
        title = "Service",
        subtitle = activeService?.let { "Service en cours depuis le ${it.startedAt}" } ?: "Aucun service actif : renseignez le véhicule et l'équipage du jour.",
        onBack = onBack,
        onBottomBack = onBack,
        backLabel = "RETOUR",
    ) {
        Text("VÉHICULE", color = uiText, fontWeight = FontWeight.Bold)
        if (vehicleDirectory.isNotEmpty()) {
            ServiceStringDropdown("Véhicule enregistré", "", vehicleDirectory.map { it.displayName() }, VehiclePicker(vehicleDirectory, vehicle))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) { VehicleFormRow(vehicle) }
        Text("ÉQUIPAGE", color = uiText, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) { CrewMember1FormRow(member1) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) { CrewMember2FormRow(member2) }
        Field("Secteur", secteur.value, SecteurChange(secteur))

        Button(
            onClick = {
                val members = listOf(member1.value, member2.value).filter { it.nom.isNotBlank() || it.prenom.isNotBlank() }
                val service = ActiveAmbuService(
                    id = activeService?.id ?: UUID.randomUUID().toString(),
                    equipage = members.joinToString(" / ") { it.fullName() },
                    vehicle = vehicle.value,
                    members = members,
                    secteur = secteur.value,
                    startedAt = activeService?.startedAt ?: currentDateTime(),
                )
                if (saveActiveAmbuService(context, service)) {
                    // The shell receives the service only after it was written, so it never holds
                    // a service that failed to save.
                    onServiceChange(service)
                    // activeService is the value captured at composition, so null here means this
                    // click started the service.
                    status.value = if (activeService == null) "Service démarré." else "Service enregistré."
                } else {
                    status.value = "Enregistrement sécurisé du service impossible."
                }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        ) { Text(if (activeService == null) "DÉMARRER LE SERVICE" else "ENREGISTRER LE SERVICE", fontWeight = FontWeight.Bold) }

        // The pause buttons appear only with an open service, since stampRouteSheetPause takes a
        // non-null service.
        if (activeService != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { stampRouteSheetPause(context, activeService, status, resume = false) }, modifier = Modifier.weight(1f)) { PauseStartButtonText(this) }
                OutlinedButton(onClick = { stampRouteSheetPause(context, activeService, status, resume = true) }, modifier = Modifier.weight(1f)) { ServiceResumeButtonText(this) }
            }
        }
        if (status.value.isNotBlank()) Text(status.value, color = uiText, fontWeight = FontWeight.Bold)
        OutlinedButton(onClick = onOpenVehicleControl, modifier = Modifier.fillMaxWidth()) { Text("CONTRÔLE VÉHICULE") }
        OutlinedButton(onClick = onOpenMaterialControl, modifier = Modifier.fillMaxWidth()) { Text("CONTRÔLE MATÉRIEL") }
        OutlinedButton(onClick = onOpenHistory, modifier = Modifier.fillMaxWidth()) { Text("HISTORIQUE DES SERVICES") }
        if (activeService != null) {
            OutlinedButton(onClick = { confirmEnd.value = true }, modifier = Modifier.fillMaxWidth()) { EndServiceButtonText(this) }
        }
    }

    // Both conditions are required, so the dialog disappears if the service ends while the flag is
    // still set.
    if (confirmEnd.value && activeService != null) {
        AlertDialog(
            onDismissRequest = { confirmEnd.value = false },
            title = { Text("Terminer le service ?") },
            text = { Text("Le service passe dans l'historique. La feuille de route reste sur la tablette jusqu'au prochain service.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmEnd.value = false
                    if (closeActiveAmbuService(context, activeService)) {
                        // The shell is told the service ended only after the history write and the
                        // removal of the active file both succeed.
                        onServiceChange(null)
                        status.value = "Service terminé."
                    } else {
                        status.value = "Clôture sécurisée du service impossible."
                    }
                }) { Text("TERMINER", color = uiRed) }
            },
            dismissButton = { TextButton(onClick = { confirmEnd.value = false }) { CancelButtonText(this) } },
        )
    }
}

/** Same row as the second crew member's, for the first one. */
@Composable
private fun RowScope.CrewMember1FormRow(member1: MutableState<ServiceCrewMember>) {
    Field("Nom équipier 1", member1.value.nom, { member1.value = member1.value.copy(nom = it) }, Modifier.weight(1f))
    Field("Prénom", member1.value.prenom, { member1.value = member1.value.copy(prenom = it) }, Modifier.weight(1f))
    Column(Modifier.weight(0.7f)) {
        // The dropdown shows the listed qualification when the stored role matches one, ignoring
        // case and accents. Otherwise it shows the raw stored role.
        ServiceStringDropdown("Qualification", serviceCrewRoleChoice(member1.value.role) ?: member1.value.role, SERVICE_CREW_ROLE_CHOICES) {
            member1.value = member1.value.copy(role = it)
        }
    }
}

/** The pause buttons write the time on the service's route sheet, where the pause is reported. */
private fun stampRouteSheetPause(context: Context, service: ActiveAmbuService, status: MutableState<String>, resume: Boolean) {
    // Keeps the part after the first space. If currentDateTime held no space, substringAfter would
    // return the whole string.
    val time = currentDateTime().substringAfter(' ')
    val sheet = currentRouteSheet(context, service)
    // Resume writes heureFinPause and pause writes heurePause, and a repeated press overwrites the
    // earlier time.
    val updated = if (resume) sheet.copy(heureFinPause = time) else sheet.copy(heurePause = time)
    status.value = when {
        // The write result is tested first, so a time is reported only after the route sheet was
        // saved.
        !saveRouteSheet(context, updated) -> "Enregistrement de la feuille de route impossible."
        resume -> "Reprise du service notée sur la feuille de route : $time."
        else -> "Début de pause noté sur la feuille de route : $time."
    }
}

/** Ended services, newest first, with the checks made during each. */
@Composable
fun ServiceHistoryScreen(context: Context, onOpenService: () -> Unit) {
    // History and both control lists are loaded once per visit to the screen.
    val history = remember { loadServiceHistory(context) }
    val vehicleControls = remember { loadVehicleControls(context) }
    val materialControls = remember { loadMaterialControls(context) }
    FormScreen(
        title = "Historique des services",
        subtitle = if (history.isEmpty()) "Aucun service terminé sur cette tablette." else "${history.size} service(s) terminé(s).",
        onBack = onOpenService,
        onBottomBack = onOpenService,
        backLabel = "RETOUR AU SERVICE",
    ) {
        history.forEach { entry ->
            val service = entry.service
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Du ${service.startedAt} au ${entry.endedAt}", color = uiText, fontWeight = FontWeight.Bold)
                    // trim removes the trailing space left when the registration is empty.
                    Text("Véhicule : ${service.vehicle.displayName().ifBlank { "—" }} ${service.vehicle.immatriculation}".trim(), color = uiText)
                    Text("Équipage : ${service.crewLabel() ?: "—"}", color = uiText)
                    if (service.secteur.isNotBlank()) Text("Secteur : ${service.secteur}", color = uiText)
                    Text(
                        "Contrôles : ${vehicleControls.count { it.serviceId == service.id }} véhicule, ${materialControls.count { it.serviceId == service.id }} matériel",
                        color = uiMuted,
                    )
                }
            }
        }
    }
}
