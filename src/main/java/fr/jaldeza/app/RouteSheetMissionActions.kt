/*
 * Turns each editable piece of a route-sheet mission into a small function object, and runs the
 * camera capture of a patient document for a mission. Field and address actions keep only the
 * mission's id and a copy-edit, and apply that edit through updateMission to the sheet as it is
 * when they are invoked. A capture starts in RouteDocumentCaptureAction, which records three
 * pending states and launches either the camera or the permission request. When the camera
 * answers, finishRouteDocumentCapture seals the photo and attaches it. clearPendingRouteDocument
 * resets the pending states and deletes the plain capture.
 */
package fr.jaldeza.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

/**
 * One mission field typed on its card. The edit goes through updateMission by id, so it applies to
 * the sheet as it is now, not to the card's copy of the mission.
 */
internal open class RouteSheetMissionFieldAction(
    private val mission: RouteSheetMission,
    private val sheetState: MutableState<RouteSheetData>,
    private val context: Context,
    private val statusState: MutableState<String>,
    private val edit: RouteSheetMission.(String) -> RouteSheetMission,
) : (String) -> Unit {
    override fun invoke(value: String) {
        updateMission(sheetState, context, statusState, mission.id) { it.edit(value) }
    }
}

/**
 * Each subclass below only chooses which field the copy replaces; the typed string is stored as
 * is, times included, with no trimming or format check.
 */
internal class RouteSheetFileNumberAction(m: RouteSheetMission, s: MutableState<RouteSheetData>, c: Context, st: MutableState<String>) :
    RouteSheetMissionFieldAction(m, s, c, st, { copy(numeroDossier = it) })

internal class RouteSheetPatientAction(m: RouteSheetMission, s: MutableState<RouteSheetData>, c: Context, st: MutableState<String>) :
    RouteSheetMissionFieldAction(m, s, c, st, { copy(patient = it) })

internal class RouteSheetCallTimeAction(m: RouteSheetMission, s: MutableState<RouteSheetData>, c: Context, st: MutableState<String>) :
    RouteSheetMissionFieldAction(m, s, c, st, { copy(heureAppel = it) })

internal class RouteSheetPickupTimeAction(m: RouteSheetMission, s: MutableState<RouteSheetData>, c: Context, st: MutableState<String>) :
    RouteSheetMissionFieldAction(m, s, c, st, { copy(heurePriseEnCharge = it) })

internal class RouteSheetDropTimeAction(m: RouteSheetMission, s: MutableState<RouteSheetData>, c: Context, st: MutableState<String>) :
    RouteSheetMissionFieldAction(m, s, c, st, { copy(heureDeposee = it) })

/**
 * The four snapshot actions overwrite what newRouteSheetMission stamped when the mission was
 * created with whatever the crew types.
 */
internal class RouteSheetServiceShiftAction(m: RouteSheetMission, s: MutableState<RouteSheetData>, c: Context, st: MutableState<String>) :
    RouteSheetMissionFieldAction(m, s, c, st, { copy(serviceShiftSnapshot = it) })

internal class RouteSheetServiceCrewAction(m: RouteSheetMission, s: MutableState<RouteSheetData>, c: Context, st: MutableState<String>) :
    RouteSheetMissionFieldAction(m, s, c, st, { copy(serviceCrewSnapshot = it) })

internal class RouteSheetServiceVehicleAction(m: RouteSheetMission, s: MutableState<RouteSheetData>, c: Context, st: MutableState<String>) :
    RouteSheetMissionFieldAction(m, s, c, st, { copy(serviceVehicleSnapshot = it) })

internal class RouteSheetServiceRegistrationAction(m: RouteSheetMission, s: MutableState<RouteSheetData>, c: Context, st: MutableState<String>) :
    RouteSheetMissionFieldAction(m, s, c, st, { copy(serviceRegistrationSnapshot = it) })

/** A hospital picked in the dropdown replaces the destination, and any address picked before. */
internal class DestinationSelection(m: RouteSheetMission, s: MutableState<RouteSheetData>, c: Context, st: MutableState<String>) :
    RouteSheetMissionFieldAction(m, s, c, st, { copy(destination = it, addressSelections = addressSelections.orEmpty() - "destination") })

/**
 * TransportTypeSelection and TypeIssueChange both write typeIssue, so a type picked from the list
 * and a type typed by hand end up in the same field.
 */
internal class TransportTypeSelection(m: RouteSheetMission, s: MutableState<RouteSheetData>, c: Context, st: MutableState<String>) :
    RouteSheetMissionFieldAction(m, s, c, st, { copy(typeIssue = it) })

internal class TypeIssueChange(m: RouteSheetMission, s: MutableState<RouteSheetData>, c: Context, st: MutableState<String>) :
    RouteSheetMissionFieldAction(m, s, c, st, { copy(typeIssue = it) })

internal class RouteSheetMissionObservationsAction(m: RouteSheetMission, s: MutableState<RouteSheetData>, c: Context, st: MutableState<String>) :
    RouteSheetMissionFieldAction(m, s, c, st, { copy(observations = it) })

/**
 * An address field: the text and, when the crew picked a suggestion, that pick under key. Typed
 * text drops the earlier pick, since it no longer describes the address shown.
 */
internal open class RouteSheetAddressAction(
    private val mission: RouteSheetMission,
    private val sheetState: MutableState<RouteSheetData>,
    private val context: Context,
    private val statusState: MutableState<String>,
    private val key: String,
    private val edit: RouteSheetMission.(String) -> RouteSheetMission,
) : (String, AddressSelection?) -> Unit {
    // The selections map is rebuilt from the mission updateMission hands in, not from the card's
    // copy. A null selection removes key and a non-null one adds or replaces it: typing over the
    // pickup turns {pickup, destination} into {destination}.
    override fun invoke(text: String, selection: AddressSelection?) {
        updateMission(sheetState, context, statusState, mission.id) { current ->
            val selections = if (selection == null) current.addressSelections.orEmpty() - key else current.addressSelections.orEmpty() + (key to selection)
            // The map is applied after edit, so the edited copy always carries the map rebuilt
            // above.
            current.edit(text).copy(addressSelections = selections)
        }
    }
}

/**
 * "pickup" and "destination" are the two keys used in addressSelections. DestinationSelection
 * above also drops "destination" when a hospital is picked from the list.
 */
internal class PriseEnChargeSelection(m: RouteSheetMission, s: MutableState<RouteSheetData>, c: Context, st: MutableState<String>) :
    RouteSheetAddressAction(m, s, c, st, "pickup", { copy(priseEnCharge = it) })

internal class DestinationModifiedSelection(m: RouteSheetMission, s: MutableState<RouteSheetData>, c: Context, st: MutableState<String>) :
    RouteSheetAddressAction(m, s, c, st, "destination", { copy(destination = it) })

/** Files handed to the camera or to other apps live here; the FileProvider serves only this folder. */
internal fun sharedCacheFile(context: Context, name: String): File =
    File(context.cacheDir, "shared/$name").also { it.parentFile?.mkdirs() }

/** The manifest's FileProvider; it serves only the folders of res/xml/file_paths.xml. */
internal const val FILE_PROVIDER_AUTHORITY = "fr.jaldeza.app.fileprovider"

/**
 * FileProvider.getUriForFile throws for a file outside the provider's configured folders; the
 * callers in this document wrap it in runCatching.
 */
internal fun sharedFileUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)

/**
 * "Déposer caméra": the photo is taken into a plain cache file, then sealed to its destination
 * once the camera reports success. The three pending states carry the capture across the camera
 * activity; one capture at a time.
 */
internal class RouteDocumentCaptureAction(
    private val mission: RouteSheetMission,
    private val context: Context,
    private val camera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingDocumentMissionId: MutableState<String>,
    private val pendingDocumentCapturePath: MutableState<String?>,
    private val pendingDocumentDestinationPath: MutableState<String?>,
    private val status: MutableState<String>,
) : () -> Unit {
    // A fresh UUID names both files, so a new capture never reuses an older path; the sealed
    // file's name starts with the mission id.
    override fun invoke() {
        val name = UUID.randomUUID().toString()
        val capture = sharedCacheFile(context, "capture/$name.jpg")
        val destination = File(operationalDir(context, "route_documents"), "${mission.id}-$name.jpg.amb")
        // The pending states are set before anything is launched, because the camera and
        // permission results arrive in callbacks that read them back.
        pendingDocumentMissionId.value = mission.id
        pendingDocumentCapturePath.value = capture.absolutePath
        pendingDocumentDestinationPath.value = destination.absolutePath
        // A launch that throws, for example when no activity can take the picture or the provider
        // refuses the file, undoes the pending states at once.
        val started = runCatching {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                camera.launch(sharedFileUri(context, capture))
            } else {
                // Without permission, only the request is launched; the permission callback on the
                // route sheet screen starts the camera if access is granted.
                permission.launch(Manifest.permission.CAMERA)
            }
        }.isSuccess
        if (!started) {
            clearPendingRouteDocument(pendingDocumentMissionId, pendingDocumentCapturePath, pendingDocumentDestinationPath)
            status.value = "Appareil photo indisponible sur cette tablette."
        }
    }
}

/**
 * The plain capture is deleted before its path is forgotten, and a failed delete is ignored; the
 * sealed destination file is not touched here.
 */
internal fun clearPendingRouteDocument(
    missionId: MutableState<String>,
    capturePath: MutableState<String?>,
    destinationPath: MutableState<String?>,
) {
    capturePath.value?.let { runCatching { File(it).delete() } }
    missionId.value = ""
    capturePath.value = null
    destinationPath.value = null
}

/**
 * The camera's answer: a taken photo is sealed and listed on its mission; the plain capture is
 * deleted whatever happens, so no patient photo stays readable in the cache.
 */
internal fun finishRouteDocumentCapture(
    context: Context,
    sheetState: MutableState<RouteSheetData>,
    statusState: MutableState<String>,
    missionId: MutableState<String>,
    capturePath: MutableState<String?>,
    destinationPath: MutableState<String?>,
    taken: Boolean,
) {
    val capture = capturePath.value?.let(::File)
    val destination = destinationPath.value?.let(::File)
    val targetMission = missionId.value
    // A photo counts only if the camera reported success, both paths are still known and the file
    // is not empty. A successful shot with a 0-byte file attaches nothing and changes no status.
    if (taken && capture != null && destination != null && capture.length() > 0L) {
        val stored = copyToEncryptedStorage(context, capture, destination)
        val document = PhotoItem(category = "Document patient", path = destination.absolutePath, dateTime = currentDateTime())
        // Attaching is attempted only once the sealed copy is stored. When updateMission returns
        // false, the sealed file is deleted on the next line so it does not stay unlisted.
        val attached = stored && updateMission(sheetState, context, statusState, targetMission) {
            it.copy(documentsPatient = it.documentsPatient.orEmpty() + document)
        }
        if (attached) statusState.value = "Document ajouté à la mission." else destination.delete()
        // When storing fails, attached is false too, so the destination was already deleted above
        // and this message is the one left on screen.
        if (!stored) statusState.value = "Enregistrement sécurisé du document impossible."
    } else if (!taken) {
        statusState.value = "Aucune photo prise."
    }
    // This runs on every path, taken or not, so the plain capture is removed and the next capture
    // starts from empty pending states.
    clearPendingRouteDocument(missionId, capturePath, destinationPath)
}
