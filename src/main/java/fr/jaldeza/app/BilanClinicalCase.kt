package fr.jaldeza.app

import fr.jaldeza.app.medicalengine.AmbuMedicalEngine
import fr.jaldeza.app.medicalengine.ClinicalCase
import fr.jaldeza.app.medicalengine.ClinicalObservation
import fr.jaldeza.app.medicalengine.MedicalAnalysisResult
import java.text.Normalizer
import java.util.Locale

/**
 * The engine's reading of the bilan, for the automatic review's readClinicalAlerts through
 * approvedClinicalAlerts, whose check turns an unavailable analysis into clinicalUnavailable.
 */
internal fun bilanClinicalAnalysis(bilan: BilanData): MedicalAnalysisResult =
    AmbuMedicalEngine.analyze(bilanClinicalCase(bilan))

/**
 * Codes only what the engine's rules read. Each observation id is the bilan field it came from,
 * so a finding's triggeredBy points the crew back to that field.
 */
internal fun bilanClinicalCase(b: BilanData): ClinicalCase {
    val observations = mutableListOf<ClinicalObservation>()
    fun add(id: String?, code: String, value: String?) {
        if (id != null && !value.isNullOrBlank()) observations += ClinicalObservation(id, code, value.trim())
    }

    // Text fields say "present" only for an affirmed mention: a negated, doubtful or family one
    // ("pas de malaise", "diabète chez la mère") does not count.
    add(affirmedField(listOf("antecedents" to b.antecedents, "plePasseMedical" to b.plePasseMedical), "diabete"), "history.diabetes", "present")
    val narrative = listOf("motif" to b.motif, "pleEvenement" to b.pleEvenement)
    add(affirmedField(narrative, "malaise"), "symptom.malaise", "present")
    // The chest and abdominal pain fields describe a pain, so any entry there is one.
    val painField = listOf("douleurThoraciqueType" to b.douleurThoraciqueType, "abdominalDouleur" to b.abdominalDouleur)
        .firstOrNull { it.second.isNotBlank() }?.first
        ?: affirmedField(narrative, "douleur", allowSuffix = true)
    add(painField, "symptom.pain", "present")

    add("douleur", "vital.pain_score", b.douleur)
    add("glycemie", "vital.glucose", b.glycemie)
    // Left arm first, as on the vital-sign screen; "120/80" gives 120 and 80, anything else gives
    // no pressure at all rather than a guessed half.
    val pressure = listOf("tension" to b.tension, "tensionDroite" to b.tensionDroite.orEmpty())
        .firstNotNullOfOrNull { (field, raw) -> casePressure.matchEntire(raw.trim())?.let { field to it.groupValues } }
    if (pressure != null) {
        // toInt drops leading zeros, so "120/080" reads as 120 and 80.
        add("${pressure.first}.systolique", "vital.sbp", pressure.second[1].toInt().toString())
        add("${pressure.first}.diastolique", "vital.dbp", pressure.second[2].toInt().toString())
    }

    // "Non" in the use field means no oxygen; a chosen device means some was given.
    val oxygenField = when {
        b.oxygenotherapieUtilisee.isNotBlank() && !clinicalCaseText(b.oxygenotherapieUtilisee).startsWith("non") -> "oxygenotherapieUtilisee"
        b.oxygenotherapieDispositif.isNotBlank() -> "oxygenotherapieDispositif"
        else -> null
    }
    add(oxygenField, "intervention.oxygen", "present")
    add("oxygenotherapieDebit", "intervention.oxygen_flow", b.oxygenotherapieDebit)

    // An ECG page without a time is the one worth pointing at, so it is chosen first.
    val ecgPages = b.photos.filter { it.category.startsWith("ECG", ignoreCase = true) }
    val ecgPage = ecgPages.firstOrNull { it.dateTime.isBlank() } ?: ecgPages.firstOrNull()
    if (ecgPage != null) {
        add("photo:${ecgPage.path}", "document.ecg", ecgPage.category)
        add("photo:${ecgPage.path}", "document.ecg_time", ecgPage.dateTime)
    }

    return ClinicalCase(id = b.missionTrackingId, observations = observations)
}

/** Same reading of a pressure as the vital-sign comparisons: systolic/diastolic, nothing else. */
private val casePressure = Regex("(\\d{1,3})\\s*/\\s*(\\d{1,3})")

/** Name of the first field holding an affirmed mention of one of the terms. */
private fun affirmedField(fields: List<Pair<String, String>>, vararg terms: String, allowSuffix: Boolean = false): String? =
    fields.firstOrNull { (_, raw) ->
        val text = clinicalCaseText(raw)
        terms.any { ClinicalTextEvidence.containsAffirmed(text, it, allowSuffix) }
    }?.first

/** ClinicalTextEvidence expects lowercase text without accents. */
private fun clinicalCaseText(raw: String): String =
    Normalizer.normalize(raw, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .lowercase(Locale.ROOT)
