package fr.jaldeza.app

import android.content.Context
import java.io.File
import java.io.Serializable

data class ServiceVehicle(
    val libelle: String = "",
    val immatriculation: String = "",
    val type: String = "",
) : Serializable {
    /** The name pickers show and match on; a vehicle known only by its plate shows the plate. */
    fun displayName(): String = libelle.trim().ifBlank { immatriculation.trim() }

    companion object {
        private const val serialVersionUID = 1L
    }
}

data class ServiceCrewMember(
    val nom: String = "",
    val prenom: String = "",
    val role: String = "",
) : Serializable {
    /** "Prénom NOM", as the route sheet's crew line lists people. */
    fun fullName(): String = listOf(prenom.trim(), nom.trim().uppercase()).filter { it.isNotBlank() }.joinToString(" ")

    companion object {
        private const val serialVersionUID = 1L
    }
}

val SERVICE_CREW_ROLE_CHOICES: List<String> = listOf(
    "Ambulancier DE",
    "Auxiliaire ambulancier",
    "Ambulancier en formation",
)

/** The listed qualification a stored role stands for (case and accents aside); null when none. */
fun serviceCrewRoleChoice(role: String): String? {
    val key = normalizedClinicalText(role)
    if (key.isBlank()) return null
    return SERVICE_CREW_ROLE_CHOICES.firstOrNull { normalizedClinicalText(it) == key }
}

/** A service that was closed, kept for the service history. */
data class ServiceHistoryEntry(
    val service: ActiveAmbuService,
    val endedAt: String,
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}

private fun activeServiceFile(context: Context): File = File(operationalDir(context, "service"), "active.service.amb")
private fun serviceHistoryFile(context: Context): File = File(operationalDir(context, "service"), "history.amb")
private fun vehicleDirectoryFile(context: Context): File = File(operationalDir(context, "service"), "vehicles.amb")

/** The service left open by the last run; null before the first service or after it ended. */
fun loadActiveAmbuService(context: Context): ActiveAmbuService? =
    readSealedObject(context, activeServiceFile(context)) as? ActiveAmbuService

@JvmName("loadActiveAmbuServiceOf")
fun Context.loadActiveAmbuService(): ActiveAmbuService? = loadActiveAmbuService(this)

/** Keeps the service for the next start; null closes it. */
fun saveActiveAmbuService(context: Context, service: ActiveAmbuService?): Boolean {
    if (service == null) {
        val file = activeServiceFile(context)
        return !file.exists() || file.delete()
    }
    if (service.vehicle.displayName().isNotBlank()) rememberServiceVehicle(context, service.vehicle)
    return writeSealedObject(context, activeServiceFile(context), service)
}

/** Vehicles already used on this tablet, newest first, for the pickers. */
fun loadServiceVehicles(context: Context): List<ServiceVehicle> =
    readSealedList(context, vehicleDirectoryFile(context))

private fun rememberServiceVehicle(context: Context, vehicle: ServiceVehicle) {
    val others = loadServiceVehicles(context).filterNot { it.displayName() == vehicle.displayName() }
    writeSealedList(context, vehicleDirectoryFile(context), listOf(vehicle) + others)
}

fun loadServiceHistory(context: Context): List<ServiceHistoryEntry> =
    readSealedList(context, serviceHistoryFile(context))

/** Ends the service: it goes to the history first, so a failed write never loses it. */
fun closeActiveAmbuService(context: Context, service: ActiveAmbuService): Boolean {
    val history = listOf(ServiceHistoryEntry(service, currentDateTime())) + loadServiceHistory(context)
    return writeSealedList(context, serviceHistoryFile(context), history) && saveActiveAmbuService(context, null)
}
