/*
 * Builds a per-vital summary of how readings changed over time for the current dossier: first and
 * last values, how many distinct times were seen, and a few intermediate points. comparableMeasure
 * normalises each raw reading so equal values written differently compare equal, and each compare
 * call then adds at most one summary.
 */
package fr.jaldeza.app

import java.math.BigDecimal
import java.time.LocalDateTime

private val simpleMeasure = Regex("\\d{1,3}(?:[.,]\\d{1,2})?")
private val pressureMeasure = Regex("(\\d{1,3})\\s*/\\s*(\\d{1,3})")

/**
 * Pressure keeps systolic/diastolic without leading zeros, so "080 / 60" gives "80/60"; other
 * readings allow three digits and two decimals, so "37,50" gives "37.5"; anything else yields
 * null.
 */
fun comparableMeasure(raw: String, pressure: Boolean): String? {
    if (pressure) {
        val match = pressureMeasure.matchEntire(raw) ?: return null
        return match.groupValues[1].toInt().toString() + "/" + match.groupValues[2].toInt()
    }
    if (!simpleMeasure.matches(raw)) return null
    return raw.replace(',', '.').toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString()
}

fun intelligenceVitalComparisons(
    b: BilanData,
    snapshots: List<VitalSnapshot>,
): List<IntelligenceVitalComparison> {
    // No summary is produced without a mission tracking id or while the patient is marked absent.
    if (b.missionTrackingId.isBlank() || b.patientAbsentActif) return emptyList()
    val currentDossier = vitalDossierKey(b)
    // Snapshots from other dossiers, or whose recordedAt cannot be parsed, are dropped before any
    // vital is compared.
    val timedSnapshots: List<Pair<LocalDateTime, VitalSnapshot>> = snapshots
        .filter { it.dossierKey == currentDossier }
        .mapNotNull { snapshot -> reportMeasurementTime(snapshot.recordedAt)?.let { time -> time to snapshot } }
    val result = mutableListOf<IntelligenceVitalComparison>()

    fun compare(label: String, pressure: Boolean = false, value: (VitalSnapshot) -> String) {
        val timed = timedSnapshots.mapNotNull { (time, snapshot) ->
            val raw = value(snapshot).trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // This return leaves compare itself, so one unparseable reading suppresses the whole
            // summary for that vital.
            val key = comparableMeasure(raw, pressure) ?: return
            IntelligenceTimedValue(time, snapshot.recordedAt, raw, key)
        }
        val groups = timed.groupBy { it.at }
        // Conflicting values recorded at the same time make the comparison unreliable.
        if (groups.values.any { items -> items.map { it.key }.distinct().size > 1 }) return
        val sorted = groups.values.map { it.first() }.sortedBy { it.at }
        // A series needs two distinct times and two distinct values; a flat series yields nothing.
        if (sorted.size < 2 || sorted.map { it.key }.distinct().size <= 1) return
        val first = sorted.first()
        val last = sorted.last()
        val middle = sorted.drop(1).dropLast(1)
        // With many intermediate points, keep only the extremes, the first change and the edges.
        val points = if (middle.size <= 6) middle else {
            // Min and max may be the first or last reading; the filter below then drops them.
            val extremes = if (pressure) null else listOfNotNull(sorted.minByOrNull { it.key.toBigDecimal() }, sorted.maxByOrNull { it.key.toBigDecimal() })
            val change = middle.firstOrNull { it.key != first.key && it.key != last.key }
            (listOfNotNull(extremes?.get(0), extremes?.get(1)) + listOfNotNull(change) + middle.take(2) + middle.takeLast(2))
                .filter { it in middle }.distinct().sortedBy { it.at }
        }
        result += IntelligenceVitalComparison(
            label = label,
            firstAt = first.rawAt,
            firstValue = first.raw,
            lastAt = last.rawAt,
            lastValue = last.raw,
            observedCount = sorted.size,
            intermediate = points.map { IntelligenceVitalPoint(recordedAt = it.rawAt, value = it.raw) },
            omittedCount = middle.size - points.size,
        )
    }

    // Call order sets the order of the returned list.
    compare("Fréquence cardiaque (bpm)") { it.fc }
    compare("Fréquence respiratoire (cycles/min)") { it.fr }
    compare("SpO₂ en air ambiant (%)") { it.spo2 }
    compare("Température (°C)") { it.temperature }
    compare("PA bras gauche (mmHg)", pressure = true) { it.tension }
    compare("PA bras droit (mmHg)", pressure = true) { it.tensionDroite.orEmpty() }
    compare("EVA") { it.douleur }
    compare("Score de Glasgow") { it.glasgow.orEmpty() }
    compare("Glycémie / Dextro (g/L)") { it.glycemie }
    compare("HemoCue Hb (g/dL)") { it.hemocue }
    compare("Cétonémie (mmol/L)") { it.cetonemie }
    return result
}
