/*
 * Builds review suggestions for three cases: differing vital values recorded at the same time, a
 * SAMU call the events note only describes as planned, and a respiratory sign with varying
 * respiratory-rate readings. The functions read BilanData and, where needed, the VitalSnapshot
 * history limited to the bilan's dossier key. Each returns ReviewSuggestion values whose key comes
 * from reviewEvidenceKey over the evidence strings. The lowercase, unaccented patterns are applied
 * to normalizedClinicalText output.
 */
package fr.jaldeza.app

/**
 * Used with matches, so the whole trimmed note must be the call phrase: "appeler le 15" qualifies,
 * but a longer sentence containing it does not.
 */
private val plannedCall = Regex(
    "(?:le\\s+)?(?:samu|15)\\s+(?:reste\\s+)?(?:a\\s+(?:contacter|appeler)|a\\s+rappeler)|(?:a\\s+)?(?:contacter|appeler|rappeler)\\s+(?:le\\s+)?(?:samu|15)"
)
private val otherCallMention = Regex("\\b(?:samu|regulation|centre 15|le 15)\\b")
private val respiratoryCountMention = Regex("\\b(?:fr|frequence respiratoire|cycles?\\s*/\\s*min)\\b")

fun conflictingVitalSuggestions(
    bilan: BilanData,
    history: List<VitalSnapshot>,
): List<ReviewSuggestion> {
    // Snapshots without a parseable measurement time are dropped. The rest are grouped by time,
    // newest first, so suggestions come out latest time first and in FC, FR, SpO₂ order within a
    // time.
    val patientKey = vitalDossierKey(bilan)
    return history
        .asSequence()
        .filter { it.dossierKey == patientKey }
        .mapNotNull { snapshot ->
            snapshot.recordedAt.reportMeasurementTime()?.let { it to snapshot }
        }
        .groupBy({ it.first }, { it.second })
        .toSortedMap(compareByDescending { it })
        .flatMap { (time, sameTime) ->
            if (sameTime.size < 2) return@flatMap emptyList<ReviewSuggestion>()
            buildList {
                sameTime.checkVitalConflict(
                    time = time,
                    label = "FC",
                    unit = "bpm",
                    value = VitalSnapshot::fc,
                )?.let(::add)
                sameTime.checkVitalConflict(
                    time = time,
                    label = "FR",
                    unit = "cycles/min",
                    value = VitalSnapshot::fr,
                )?.let(::add)
                sameTime.checkVitalConflict(
                    time = time,
                    label = "SpO₂ en air ambiant",
                    unit = "%",
                    value = VitalSnapshot::spo2,
                )?.let(::add)
            }
        }
}

private fun List<VitalSnapshot>.checkVitalConflict(
    time: java.time.LocalDateTime,
    label: String,
    unit: String,
    value: (VitalSnapshot) -> String,
): ReviewSuggestion? {
    val raw = map { value(it).trim() }
    val values = raw
        .filter(String::isNotBlank)
        .map { it.comparableMeasure(allowPainScale = false) ?: return null }
        .distinct()
    // Distinct runs on comparable measures, so identical readings from several snapshots give one
    // value and no suggestion.
    if (values.size < 2) return null
    // Sorting and removing duplicates keeps the source list, and thus the key, the same whatever
    // order the history arrives in.
    val sources = this
        .filter { value(it).isNotBlank() }
        .map { snapshot ->
            "Surveillance du ${snapshot.recordedAt} · $label ${value(snapshot).trim()} $unit"
        }
        .distinct()
        .sorted()
    val key = reviewEvidenceKey(
        "concurrent-vitals",
        label,
        time.toString(),
        *sources.toTypedArray(),
    )
    return ReviewSuggestion(
        key = key,
        title = "$label · valeurs différentes au même horaire",
        explanation = "Vérifier l’heure et les valeurs de ces relevés avant de les décrire dans la transmission.",
        sources = sources,
        destination = "constantes_series",
        sourceActionLabel = "Ouvrir les relevés de surveillance",
    )
}

fun plannedCallSuggestion(bilan: BilanData): ReviewSuggestion? {
    val event = bilan.pleEvenement.trim()
    // Empty notes and notes over 120 characters are skipped.
    if (event.length !in 1..120) return null
    // Trailing periods and spaces are stripped so "Appeler le 15." still matches as a whole.
    val normalizedEvent = event.normalizedClinicalText().trimEnd('.', ' ')
    if (!plannedCall.matches(normalizedEvent)) return null

    // No suggestion once the regulation call or its refusal is recorded.
    if (bilan.transmissionRegulationSamu ||
        bilan.heureTransmissionRegulationSamu.isNotBlank() ||
        bilan.refusRegulationContactee.isNotBlank() ||
        bilan.refusHeureRegulation.isNotBlank()
    ) {
        return null
    }
    // A mention of regulation, SAMU or the 15 in any of these fields also suppresses the
    // suggestion.
    val otherStructuredCallStatus = listOf(
        bilan.observationsAvisMedical,
        bilan.motif,
        bilan.tsAppelSecours,
    ).any { it.normalizedClinicalText().contains(otherCallMention) }
    if (otherStructuredCallStatus) return null

    return ReviewSuggestion(
        key = reviewEvidenceKey("call-status", event),
        title = "Vérifier le statut de l’appel au SAMU",
        explanation = "La note seule ne confirme pas que l’appel a eu lieu. Préciser son statut si l’information est disponible.",
        sources = listOf("Événements · « $event »"),
        destination = "ple",
        sourceActionLabel = "Ouvrir les Événements",
    )
}

fun respiratorySurveillanceSuggestion(
    bilan: BilanData,
    history: List<VitalSnapshot>,
): ReviewSuggestion? {
    // Only the first respiration mention is quoted as evidence.
    val mention = intelligenceEpisodeMentions(bilan)
        .firstOrNull { it.theme == "respiration" }
        ?: return null

    // A respiratory count already written in the events note needs no review.
    if (respiratoryCountMention.containsMatchIn(bilan.pleEvenement.normalizedClinicalText())) {
        return null
    }

    val patientKey = vitalDossierKey(bilan)
    val hasUndatedFrequency = history.any { snapshot ->
        snapshot.dossierKey == patientKey &&
            snapshot.fr.isNotBlank() &&
            snapshot.recordedAt.reportMeasurementTime() == null
    }
    if (hasUndatedFrequency) {
        // Skipped while any respiratory reading of this dossier has no usable time.
        return null
    }

    // The suggestion needs a respiratory-rate comparison from intelligenceVitalComparisons.
    // Without one, it returns null.
    val comparison = intelligenceVitalComparisons(bilan, history)
        .firstOrNull { it.label == "Fréquence respiratoire (cycles/min)" }
        ?: return null

    val sources = listOf(
        "${mention.source} · « ${mention.quote} »",
        "Surveillance · ${comparison.description()}",
    )
    // The key is built from both quoted sources, so a changed quote or comparison gives a new key.
    return ReviewSuggestion(
        key = reviewEvidenceKey("respiratory-surveillance", *sources.toTypedArray()),
        title = "Relire la fréquence respiratoire avant transmission",
        explanation = "Un signe respiratoire est décrit. Les relevés horodatés de fréquence respiratoire ont varié.",
        sources = sources,
        destination = "constantes_series",
        sourceActionLabel = "Ouvrir les relevés de surveillance",
    )
}
