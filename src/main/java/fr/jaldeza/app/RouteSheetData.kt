package fr.jaldeza.app

import androidx.compose.ui.geometry.Offset
import java.io.Serializable
import java.util.UUID

/**
 * The day's route sheet. Kept by Java serialisation, so every field has a default: a sheet written
 * before a field existed still reads back.
 */
data class RouteSheetData(
    val date: String = "",
    val vehicule: String = "",
    val immatriculation: String = "",
    val equipage: String = "",
    val crew: String = "",
    val heureDebutService: String = "",
    val heureFinService: String = "",
    val heurePause: String? = null,
    val heureFinPause: String? = null,
    val observations: String = "",
    // Strokes of the signature as (x, y) points; Offset itself is not serialisable.
    val signaturePoints: List<List<Pair<Float, Float>>> = emptyList(),
    val signedAt: String = "",
    val missions: List<RouteSheetMission> = emptyList(),
    // The service the sheet belongs to: a new service starts a new sheet.
    val serviceId: String = "",
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}

/** What the crew picked in an address field, so a later edit can tell typed text from a pick. */
data class AddressSelection(
    val address: String,
    val latitude: Double,
    val longitude: Double,
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}

data class RouteSheetMission(
    val id: String = UUID.randomUUID().toString(),
    val numeroDossier: String = "",
    val patient: String = "",
    val priseEnCharge: String = "",
    val destination: String = "",
    val heureAppel: String = "",
    val heurePriseEnCharge: String = "",
    val heureDeposee: String = "",
    val heureFinMission: String? = null,
    val typeIssue: String = "",
    val observations: String = "",
    // The service as it was when the mission was added; a later service change leaves it as is.
    val serviceShiftSnapshot: String? = null,
    val serviceCrewSnapshot: String? = null,
    val serviceVehicleSnapshot: String? = null,
    val serviceRegistrationSnapshot: String? = null,
    // Keys "pickup" and "destination".
    val addressSelections: Map<String, AddressSelection>? = null,
    val documentsPatient: List<PhotoItem>? = null,
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}

val ROUTE_SHEET_TRANSPORT_TYPES: List<String> = listOf(
    "Transport vers établissement de soins",
    "Transport sanitaire programmé",
    "Retour à domicile",
    "Refus de transport",
    "Patient absent",
    "Laissé sur place",
    "Décès constaté",
    "Mission annulée",
)

/** How a mission ended, with the colour the card shows it in. */
data class TransportOutcome(val label: String, val screenColor: Long)

/**
 * Reads the outcome from free text ("type • destination"): a refusal or an absence must stand out
 * on the card even when the crew typed it instead of picking it.
 */
fun transportOutcome(text: String): TransportOutcome {
    val key = normalizedClinicalText(text)
    return when {
        "refus" in key -> TransportOutcome("Refus de transport", 0xFFEF6C00)
        "absent" in key -> TransportOutcome("Patient absent", 0xFF6D4C41)
        "deces" in key || "decede" in key -> TransportOutcome("Décès", 0xFF424242)
        "laisse sur place" in key -> TransportOutcome("Laissé sur place", 0xFFF9A825)
        "annul" in key -> TransportOutcome("Mission annulée", 0xFF757575)
        key.trim('•', ' ').isBlank() -> TransportOutcome("", 0xFF1565C0)
        else -> TransportOutcome("Transport", 0xFF2E7D32)
    }
}

fun signatureToPoints(strokes: List<List<Offset>>): List<List<Pair<Float, Float>>> =
    strokes.map { stroke -> stroke.map { it.x to it.y } }

fun pointsToSignature(points: List<List<Pair<Float, Float>>>): List<List<Offset>> =
    points.map { stroke -> stroke.map { (x, y) -> Offset(x, y) } }

/** A new mission stamped with the service it is done under, falling back on the sheet's vehicle. */
fun newRouteSheetMission(sheet: RouteSheetData, service: ActiveAmbuService?): RouteSheetMission =
    RouteSheetMission(
        serviceShiftSnapshot = service?.startedAt?.takeIf { it.isNotBlank() }?.let { "Service du $it" },
        serviceCrewSnapshot = service?.crewLabel() ?: sheet.equipage.takeIf { it.isNotBlank() },
        serviceVehicleSnapshot = service?.vehicle?.displayName()?.takeIf { it.isNotBlank() } ?: sheet.vehicule,
        serviceRegistrationSnapshot = service?.vehicle?.immatriculation?.takeIf { it.isNotBlank() } ?: sheet.immatriculation,
    )

/** A fresh sheet for a service: today's date, its vehicle and crew. */
fun newRouteSheetFor(service: ActiveAmbuService?): RouteSheetData =
    RouteSheetData(
        date = currentDateTime().substringBefore(' '),
        vehicule = service?.vehicle?.displayName().orEmpty(),
        immatriculation = service?.vehicle?.immatriculation.orEmpty(),
        equipage = service?.crewLabel().orEmpty(),
        serviceId = service?.id.orEmpty(),
    )

/**
 * A recovered sheet joins the current service. Its signature is dropped: it was given for the
 * sheet as it was, and the crew signs the recovered one again.
 */
fun RouteSheetData.restoredRouteSheetForCurrentService(service: ActiveAmbuService?): RouteSheetData =
    copy(
        serviceId = service?.id ?: serviceId,
        vehicule = vehicule.ifBlank { service?.vehicle?.displayName().orEmpty() },
        immatriculation = immatriculation.ifBlank { service?.vehicle?.immatriculation.orEmpty() },
        equipage = equipage.ifBlank { service?.crewLabel().orEmpty() },
        signaturePoints = emptyList(),
        signedAt = "",
    )
