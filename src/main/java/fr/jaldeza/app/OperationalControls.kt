package fr.jaldeza.app

import android.content.Context
import java.io.File
import java.io.Serializable
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

data class OperationalMaterialItem(
    val id: String,
    val category: String,
    val label: String,
    val value: String = "",
    val expiration: String = "",
    // Ticked on the check when the item is on board.
    val checked: Boolean = false,
    val regulatoryRequirement: String? = null,
) : Serializable {
    val present: Boolean get() = checked

    companion object {
        private const val serialVersionUID = 1L
    }
}

data class OperationalMaterialControl(
    val id: String,
    val serviceId: String,
    val vehicle: String,
    val registration: String,
    val profile: String,
    val crew: String,
    val items: List<OperationalMaterialItem>,
    val usageItems: Map<String, Int>,
    val oxygenAvailable: Boolean,
    val oxygenFlow15: Boolean,
    // "Conforme", "Anomalie" or "Non testé".
    val dsaTest: String,
    val electrodesExpiration: String,
    val ecgTest: String,
    val tabletTest: String,
    val observations: String,
    val savedAt: String,
    val validatedBy: String,
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}

data class OperationalVehicleControl(
    val id: String,
    val serviceId: String,
    val vehicle: String,
    val registration: String,
    val ems: String,
    val documents: Boolean,
    val lights: Boolean,
    val warningLights: Boolean,
    val siren: Boolean,
    val tires: Boolean,
    val fuel: Boolean,
    val cleanliness: Boolean,
    val bodywork: Boolean,
    val observations: String,
    val createdAt: String,
    val validatedBy: String,
    val validatedAt: String = "",
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}

/**
 * An open problem found by a check. The vehicle check names it by element and problem, the
 * material check by section and title: both land in the same two fields.
 */
data class OperationalAnomaly(
    val vehicle: String,
    val section: String,
    val title: String,
    val reportedBy: String,
    val id: String = UUID.randomUUID().toString(),
    val createdAt: String = currentDateTime(),
    val resolvedAt: String = "",
) : Serializable {
    constructor(vehicle: String, element: String, problem: String, reportedBy: String) :
        this(vehicle = vehicle, section = element, title = problem, reportedBy = reportedBy)

    val open: Boolean get() = resolvedAt.isBlank()

    companion object {
        private const val serialVersionUID = 1L
    }
}

private fun controlsFile(context: Context, name: String): File = File(operationalDir(context, "controls"), name)

fun loadMaterialControls(context: Context): List<OperationalMaterialControl> =
    readSealedList(context, controlsFile(context, "material.amb"))

fun loadVehicleControls(context: Context): List<OperationalVehicleControl> =
    readSealedList(context, controlsFile(context, "vehicle.amb"))

/** A control saved again (same id) replaces its earlier version; the newest comes first. */
fun saveMaterialControl(context: Context, control: OperationalMaterialControl): Boolean =
    writeSealedList(context, controlsFile(context, "material.amb"), listOf(control) + loadMaterialControls(context).filterNot { it.id == control.id })

fun saveVehicleControl(context: Context, control: OperationalVehicleControl): Boolean =
    writeSealedList(context, controlsFile(context, "vehicle.amb"), listOf(control) + loadVehicleControls(context).filterNot { it.id == control.id })

private fun sameVehicle(vehicle: String, registration: String, otherVehicle: String, otherRegistration: String) =
    normalizedClinicalText(vehicle) == normalizedClinicalText(otherVehicle) &&
        normalizedClinicalText(registration).replace(" ", "").replace("-", "") ==
        normalizedClinicalText(otherRegistration).replace(" ", "").replace("-", "")

/** The check of the same vehicle made during the same service, the newest one; null when none. */
fun latestMaterialControlFor(context: Context, vehicle: String, registration: String, serviceId: String): OperationalMaterialControl? =
    loadMaterialControls(context).firstOrNull { it.serviceId == serviceId && sameVehicle(vehicle, registration, it.vehicle, it.registration) }

fun latestVehicleControlFor(context: Context, vehicle: String, registration: String, serviceId: String): OperationalVehicleControl? =
    loadVehicleControls(context).firstOrNull { it.serviceId == serviceId && sameVehicle(vehicle, registration, it.vehicle, it.registration) }

private fun anomaliesFile(context: Context) = controlsFile(context, "anomalies.amb")

fun loadOperationalAnomalies(context: Context): List<OperationalAnomaly> = readSealedList(context, anomaliesFile(context))

fun saveOperationalAnomalies(context: Context, anomalies: List<OperationalAnomaly>): Boolean =
    writeSealedList(context, anomaliesFile(context), anomalies)

/** A problem already open for the same vehicle is not opened twice when a check is saved again. */
fun mergeOperationalAnomalies(old: List<OperationalAnomaly>, new: List<OperationalAnomaly>): List<OperationalAnomaly> {
    fun key(anomaly: OperationalAnomaly) = normalizedClinicalText(anomaly.vehicle, anomaly.section, anomaly.title)
    val openKeys = old.filter { it.open }.map(::key).toSet()
    return old + new.filter { key(it) !in openKeys }.distinctBy(::key)
}

private val expiryFormats = listOf("dd/MM/yyyy", "d/M/yyyy", "yyyy-MM-dd", "dd/MM/yy").map { DateTimeFormatter.ofPattern(it) }
private val monthFormats = listOf("MM/yyyy", "M/yyyy").map { DateTimeFormatter.ofPattern(it) }

/**
 * "expired", "soon" (30 days or less), "valid", "missing" (nothing typed) or "invalid" (not a
 * date). A month alone ("03/2027") counts until the last day of that month.
 */
fun operationalExpiryState(text: String, today: LocalDate = LocalDate.now()): String {
    val value = text.trim()
    if (value.isBlank()) return "missing"
    val date = expiryFormats.firstNotNullOfOrNull { runCatching { LocalDate.parse(value, it) }.getOrNull() }
        ?: monthFormats.firstNotNullOfOrNull { runCatching { YearMonth.parse(value, it).atEndOfMonth() }.getOrNull() }
        ?: return "invalid"
    val days = ChronoUnit.DAYS.between(today, date)
    return when {
        days < 0 -> "expired"
        days <= 30 -> "soon"
        else -> "valid"
    }
}

// Sterile, single-use and drug items carry a use-by date; fixed equipment does not.
private val expiringKeys = listOf("kit", "sterile", "compresse", "pansement", "solute", "sonde", "masque", "lunettes a oxygene", "couverture", "electrode", "gants", "collecteur")

fun operationalItemNeedsExpiry(item: OperationalMaterialItem): Boolean {
    val key = normalizedClinicalText(item.label)
    return item.expiration.isNotBlank() || expiringKeys.any { it in key }
}

/** The anomalies a saved material check holds, counted as MaterialControlSaveAction opens them. */
fun materialControlIssueCount(material: OperationalMaterialControl): Int {
    val expiry = material.items.count {
        materialExpiryToCheck(it, material.profile) && operationalItemNeedsExpiry(it) &&
            operationalExpiryState(it.expiration) in setOf("expired", "soon", "invalid")
    }
    val tests = listOf(material.dsaTest, material.ecgTest, material.tabletTest).count { it == "Anomalie" }
    val oxygen = listOf(material.oxygenAvailable, material.oxygenFlow15).count { !it }
    return materialRequiredMissing(material.items, material.profile).size + expiry + tests + oxygen
}

fun vehicleControlIssueCount(vehicle: OperationalVehicleControl): Int =
    listOf(vehicle.documents, vehicle.lights, vehicle.warningLights, vehicle.siren, vehicle.tires, vehicle.fuel, vehicle.cleanliness, vehicle.bodywork)
        .count { !it }
