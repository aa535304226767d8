/*
 * Builds French warnings for a mission report. It flags times that are unreadable or out of
 * chronological order, and a report block that is unreadable, stale against the current bilan and
 * snapshots, or not validated.
 */
package fr.jaldeza.app

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

fun missionChronologyWarnings(b: BilanData): List<String> {
    val warnings = mutableListOf<String>()
    // Sets the expected order of the six events. Blank times are dropped, so gaps don't stop the
    // remaining times being compared.
    val ordered = listOf(
        "appel" to b.heureAppel,
        "départ site" to b.heureDepartSite,
        "arrivée lieux" to b.heureArriveeSite,
        "prise en charge" to b.heurePriseEnCharge,
        "départ lieux" to b.heureDepartDomicile,
        "arrivée destination" to b.heureArriveeHopital
    ).filter { it.second.isNotBlank() }
    var previous: Pair<String, String>? = null
    for (event in ordered) {
        val current = reportMeasurementTime(event.second)
        val clock = missionChronologyClock(event.second)
        // Flagged only when neither reportMeasurementTime nor a plain clock time can read the
        // value.
        if (current == null && clock == null) {
            warnings.add("Chronologie : horaire ${event.first} illisible, à vérifier")
        }
        previous?.let { before ->
            val previousDate = reportMeasurementTime(before.second)
            val previousClock = missionChronologyClock(before.second)
            // Times parsed by reportMeasurementTime are compared first, then plain clock times;
            // otherwise no order warning is raised.
            val outOfOrder = when {
                current != null && previousDate != null -> current < previousDate
                // E.g. 23:40 then 00:15 is not flagged, since hour 23 is not below 18 and hour 0
                // is not above 6; 14:00 then 13:00 is flagged.
                clock != null && previousClock != null -> {
                    // An evening time followed by an early-morning time is taken as crossing midnight
                    clock < previousClock &&
                        (previousClock.hour < 18 || clock.hour > 6)
                }
                else -> false
            }
            if (outOfOrder) warnings.add("Chronologie : ${event.first} avant ${before.first}, ordre à vérifier")
        }
        // An unreadable event still becomes the comparison point for the next one.
        previous = event
    }
    return warnings
}

private fun missionChronologyClock(value: String): LocalTime? =
    listOf("HH:mm:ss", "HH:mm").firstNotNullOfOrNull { format ->
        runCatching {
            // STRICT resolution rejects out-of-range fields such as 25:00; the seconds form is
            // tried first.
            LocalTime.parse(value, DateTimeFormatter.ofPattern(format).withResolverStyle(ResolverStyle.STRICT))
        }.getOrNull()
    }

fun missionReportReadinessWarnings(b: BilanData, snapshots: List<VitalSnapshot>): List<String> {
    // A bilan without this origin key gets no report warnings.
    if (b.dataOrigins?.containsKey("internal.mission.report.v1") != true) return emptyList()
    val state = missionReportState(b) ?: return listOf("Compte rendu : contenu illisible conservé, exclu du PDF")
    return when {
        // Staleness is checked before validation, so an edited bilan warns even if it was
        // validated.
        state.sourceHash != missionReportSourceHash(b, snapshots) ->
            listOf("Compte rendu : bilan modifié, actualisation et validation nécessaires pour le PDF")
        state.validatedAt.isBlank() -> listOf("Compte rendu : brouillon non validé, exclu du PDF")
        else -> emptyList()
    }
}
