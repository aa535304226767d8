package fr.jaldeza.app

/**
 * The timed steps of a mission, in the order the crew lives them; each fills one chronology time
 * of the bilan (the same six that missionChronologyWarnings checks).
 */
enum class InterventionChronologyStep(
    val label: String,
    val buttonLabel: String,
    val read: (BilanData) -> String,
    val write: (BilanData, String) -> BilanData,
) {
    APPEL("Appel", "APPEL REÇU", { it.heureAppel }, { b, v -> b.copy(heureAppel = v) }),
    DEPART_SITE("Départ du site", "DÉPART", { it.heureDepartSite }, { b, v -> b.copy(heureDepartSite = v) }),
    ARRIVEE_LIEUX("Arrivée sur les lieux", "SUR LES LIEUX", { it.heureArriveeSite }, { b, v -> b.copy(heureArriveeSite = v) }),
    PRISE_EN_CHARGE("Prise en charge", "PRISE EN CHARGE", { it.heurePriseEnCharge }, { b, v -> b.copy(heurePriseEnCharge = v) }),
    DEPART_LIEUX("Départ des lieux", "DÉPART DES LIEUX", { it.heureDepartDomicile }, { b, v -> b.copy(heureDepartDomicile = v) }),
    ARRIVEE_DESTINATION(
        "Arrivée à destination",
        "ARRIVÉE À DESTINATION",
        { it.heureArriveeHopital },
        { b, v -> b.copy(heureArriveeHopital = v) }
    ),
}

/**
 * The step after the last one stamped, so a time typed by hand further on is never stamped over;
 * null once the arrival at destination is recorded.
 */
fun nextInterventionChronologyStep(b: BilanData): InterventionChronologyStep? {
    val steps = InterventionChronologyStep.entries
    val last = steps.indexOfLast { it.read(b).isNotBlank() }
    return steps.getOrNull(last + 1)
}

fun advanceInterventionChronology(b: BilanData, stamp: String): BilanData =
    nextInterventionChronologyStep(b)?.write(b, stamp) ?: b

/** The screen a step leads to: the patient's identity at pick-up, the transport when leaving. */
fun chronologyNavigationTarget(step: InterventionChronologyStep): String? = when (step) {
    InterventionChronologyStep.PRISE_EN_CHARGE -> "patient"
    InterventionChronologyStep.DEPART_LIEUX -> "transport"
    else -> null
}

private val measurementTimeFormats = listOf(
    "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm",
).map { java.time.format.DateTimeFormatter.ofPattern(it) }

/**
 * Date and time of a stamp as currentDateTime writes it (or ISO); null for a bare clock time or
 * unreadable text, which callers then compare by clock only or not at all.
 */
fun reportMeasurementTime(raw: String): java.time.LocalDateTime? {
    val text = raw.trim()
    return measurementTimeFormats.firstNotNullOfOrNull {
        runCatching { java.time.LocalDateTime.parse(text, it) }.getOrNull()
    }
}

@JvmName("reportMeasurementTimeOf")
fun String.reportMeasurementTime(): java.time.LocalDateTime? = reportMeasurementTime(this)
