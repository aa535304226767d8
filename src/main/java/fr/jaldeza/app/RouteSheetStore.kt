package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

private val routeSheetLock = Any()

private fun currentSheetFile(context: Context): File = File(operationalDir(context, "route_sheet"), "current.sheet.amb")
private fun sheetArchiveDir(context: Context): File = File(operationalDir(context, "route_sheet"), "archive")

fun saveRouteSheet(context: Context, sheet: RouteSheetData): Boolean = synchronized(routeSheetLock) {
    writeSealedObject(context, currentSheetFile(context), sheet)
}

fun loadRouteSheet(context: Context): RouteSheetData? = synchronized(routeSheetLock) {
    readSealedObject(context, currentSheetFile(context)) as? RouteSheetData
}

/**
 * The sheet the screen opens: the saved one while it belongs to the active service. When another
 * service has started, the old sheet is archived (it stays recoverable) and a fresh one begins.
 */
fun currentRouteSheet(context: Context, service: ActiveAmbuService?): RouteSheetData {
    val saved = loadRouteSheet(context) ?: return newRouteSheetFor(service)
    val serviceId = service?.id.orEmpty()
    return when {
        serviceId.isBlank() || saved.serviceId == serviceId -> saved
        saved.serviceId.isBlank() -> saved.restoredRouteSheetForCurrentService(service).copy(
            signaturePoints = saved.signaturePoints,
            signedAt = saved.signedAt,
        )
        else -> {
            context.archiveRouteSheet(saved)
            // Saved at once, so the archived sheet is not found (and archived) again next time.
            newRouteSheetFor(service).also { saveRouteSheet(context, it) }
        }
    }
}

/** Keeps a copy of a sheet that is being replaced; an empty sheet is not worth keeping. */
fun Context.archiveRouteSheet(sheet: RouteSheetData): Boolean = synchronized(routeSheetLock) {
    val hasContent = sheet.missions.isNotEmpty() || sheet.signaturePoints.isNotEmpty() || sheet.observations.isNotBlank() ||
        sheet.heureDebutService.isNotBlank() || sheet.heureFinService.isNotBlank()
    if (!hasContent) return true
    writeSealedObject(this, File(sheetArchiveDir(this), "sheet-${System.currentTimeMillis()}.amb"), sheet)
}

/**
 * The newest archived sheet holding missions that the open sheet does not already hold, offered
 * when the crew needs a sheet back (a service restarted by mistake, another tablet's service).
 */
fun loadRouteSheetRecoveryCandidate(context: Context, current: RouteSheetData): RouteSheetData? {
    val currentIds = current.missions.map { it.id }.toSet()
    return loadArchivedRouteSheets(context)
        .firstOrNull { candidate -> candidate.missions.isNotEmpty() && candidate.missions.map { it.id }.toSet() != currentIds }
}

/** Archived sheets, newest first. */
internal fun loadArchivedRouteSheets(context: Context): List<RouteSheetData> = synchronized(routeSheetLock) {
    sheetArchiveDir(context).listFiles { file -> file.name.endsWith(".amb") }.orEmpty()
        .sortedByDescending { it.name.removePrefix("sheet-").removeSuffix(".amb").toLongOrNull() ?: 0L }
        .mapNotNull { readSealedObject(context, it) as? RouteSheetData }
}

/**
 * Every edit of the sheet: saved first, then shown, so the screen never shows what a restart
 * would lose. False (and a message) when the save fails.
 */
fun updateSheet(
    context: Context,
    sheetState: MutableState<RouteSheetData>,
    statusState: MutableState<String>,
    newValue: RouteSheetData,
): Boolean {
    if (!saveRouteSheet(context, newValue)) {
        statusState.value = "Enregistrement de la feuille de route impossible."
        return false
    }
    sheetState.value = newValue
    return true
}

/** Changes one mission, found by id in the current sheet (the card's copy may be stale). */
fun updateMission(
    sheetState: MutableState<RouteSheetData>,
    context: Context,
    statusState: MutableState<String>,
    missionId: String,
    transform: (RouteSheetMission) -> RouteSheetMission,
): Boolean {
    val sheet = sheetState.value
    if (sheet.missions.none { it.id == missionId }) {
        statusState.value = "Cette mission n'est plus sur la feuille de route."
        return false
    }
    return updateSheet(
        context = context,
        sheetState = sheetState,
        statusState = statusState,
        newValue = sheet.copy(missions = sheet.missions.map { if (it.id == missionId) transform(it) else it }),
    )
}

/** The mission without that document; the file itself is deleted by the caller once saved. */
class RouteSheetDocumentRemoval(private val document: PhotoItem) : (RouteSheetMission) -> RouteSheetMission {
    override fun invoke(mission: RouteSheetMission): RouteSheetMission =
        mission.copy(documentsPatient = mission.documentsPatient.orEmpty().filterNot { it.path == document.path })
}

/**
 * Writes the open bilan's mission onto the route sheet, so the sheet lists every patient seen.
 * Only blank mission fields are filled: what the crew typed on the sheet wins.
 */
fun recordBilanInRouteSheet(context: Context, bilan: BilanData) {
    val missionId = bilan.missionTrackingId.trim()
    if (missionId.isBlank()) return
    val service = loadActiveAmbuService(context)
    val sheet = currentRouteSheet(context, service)
    val existing = sheet.missions.firstOrNull { it.id == missionId }
        ?: newRouteSheetMission(sheet, service).copy(id = missionId)
    val recorded = existing.copy(
        patient = existing.patient.ifBlank { listOf(bilan.nom.trim().uppercase(), bilan.prenom.trim()).filter { it.isNotBlank() }.joinToString(" ") },
        priseEnCharge = existing.priseEnCharge.ifBlank { bilan.adresse },
        destination = existing.destination.ifBlank { bilan.destination },
        heureAppel = existing.heureAppel.ifBlank { bilan.heureAppel },
        heurePriseEnCharge = existing.heurePriseEnCharge.ifBlank { bilan.heurePriseEnCharge },
        heureDeposee = existing.heureDeposee.ifBlank { bilan.heureArriveeHopital },
    )
    val missions = if (sheet.missions.any { it.id == missionId }) {
        sheet.missions.map { if (it.id == missionId) recorded else it }
    } else {
        sheet.missions + recorded
    }
    saveRouteSheet(context, sheet.copy(missions = missions))
}
