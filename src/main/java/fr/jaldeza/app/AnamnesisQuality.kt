/*
 * Turns parsed laboratory results, medical documents and bilan fields into quality checks for the
 * anamnesis summary. laboratoryDeparture and biologySummaryHasUsableUnit both start from
 * parseBiologyDocumentResult and return early on anything they cannot judge.
 * anamnesisQualityChecks gathers notes, missing-information and inconsistency checks in a fixed
 * order, and anamnesisQualityWarnings keeps only their messages.
 */
package fr.jaldeza.app

import java.math.BigDecimal

/**
 * Spaces are removed and a decimal comma becomes a dot, so "12,5" parses as 12.5; anything still
 * unparseable gives null.
 */
private fun laboratoryDepartureNumber(s: String): BigDecimal? =
    s.trim().replace(" ", "").replace("", "").replace("", "").replace(',', '.').toBigDecimalOrNull()

// Compares a structured biology result with the flag or reference printed by the laboratory.
internal fun laboratoryDeparture(text: String): LaboratoryDeparture? {
    val result = parseBiologyDocumentResult(text, true) ?: return null
    val rawValue = result.value
    // Only a single clean result is compared: technical controls, empty values or leftover text
    // give null rather than a verdict.
    if (
        result.technicalControl ||
        rawValue.isBlank() ||
        result.remainingText.isNotBlank()
    ) return null
    val flag = result.laboratoryFlag.trim()
    // A flag printed by the laboratory decides the outcome before any numeric comparison.
    if (flag == "" || flag == "") return LaboratoryDeparture(true, "Signalement haut imprimé par le laboratoire.")
    if (flag == "" || flag == "") return LaboratoryDeparture(true, "Signalement bas imprimé par le laboratoire.")
    if (Regex("").containsMatchIn(rawValue)) return null
    val value = laboratoryDepartureNumber(rawValue) ?: return null
    // Strips a leading reference label such as "réf", "références" or "normes", in any case, with
    // an optional colon.
    val reference = result.reference.trim()
        .replace(Regex("""(?i)^(?:r[\u00e9e]f(?:[\u00e9e]rences?)?\.?|normes?)\s*:?\s*"""), "").trim()
        .trim(*charArrayOf()).trim()
    Regex("")
        .matchEntire(reference)?.let {
            val low = laboratoryDepartureNumber(it.groupValues[1]) ?: return null
            val high = laboratoryDepartureNumber(it.groupValues[2]) ?: return null
            // A reversed interval is treated as unreadable rather than swapped.
            if (low > high) return null
            // Both bounds are inclusive: with bounds 3.5 and 5.0, a value of 5.0 is in range, and
            // BigDecimal comparison also matches 5.00.
            if (value < low) return LaboratoryDeparture(true, "Résultat inférieur aux références imprimées du laboratoire.")
            if (value > high) return LaboratoryDeparture(true, "Résultat supérieur aux références imprimées du laboratoire.")
            return LaboratoryDeparture(false, "Résultat dans l'intervalle imprimé du laboratoire.")
        }
    val match = Regex("")
        .matchEntire(reference) ?: return null
    val limit = laboratoryDepartureNumber(match.groupValues[2]) ?: return null
    // For a one-sided limit the bound itself is outside: with "<" and limit 10, a value of 10 is
    // flagged.
    val outside = when (match.groupValues[1]) {
        "<" -> value >= limit
        ">" -> value <= limit
        else -> if (match.groupValues[1] == "") value > limit else value < limit
    }
    return LaboratoryDeparture(
        outside,
        if (outside) "Résultat hors de la référence imprimée du laboratoire." else "Résultat compatible avec la référence imprimée du laboratoire.",
    )
}

/**
 * Text that does not parse passes, blank values and technical controls fail, and a value with a
 * digit needs a unit unless its analysis is exempt, such as "ratio".
 */
internal fun biologySummaryHasUsableUnit(text: String): Boolean {
    val parsed = parseBiologyDocumentResult(text, true)
        ?: return true
    if (parsed.value.isBlank() || parsed.technicalControl) return false
    if (parsed.value.any(Char::isDigit)) {
        return parsed.unit.isNotBlank() || normalizedClinicalText(parsed.analysis) in setOf("", "ratio")
    }
    return true
}

internal fun datedDocumentFinding(record: MedicalDocumentRecord, item: MedicalDocumentEntry, kind: String): String {
    val documentDate = record.documentDate.trim()
    val resultDate = item.date.trim()
    val subject = if (kind == "biologique") "Le compte rendu biologique" else "Le courrier médical"
    val relation = when {
        // Both dates appear only when they differ; equal dates fall through to the document-date
        // wording.
        documentDate.isNotBlank() && resultDate.isNotBlank() && resultDate != documentDate ->
            " daté du $documentDate rapporte un résultat daté du $resultDate"
        documentDate.isNotBlank() -> " daté du $documentDate mentionne"
        resultDate.isNotBlank() -> " rapporte un résultat daté du $resultDate (date du document non renseignée)"
        else -> " sans date renseignée mentionne"
    }
    return "$subject$relation : ${item.text.trim()}"
}

internal fun currentEpisodeDocumentHeading(raw: String): Boolean {
    val key = normalizedClinicalText(raw).replace(Regex(""), " ").trim().trimEnd(*charArrayOf()).trim()
    // Set entries are unaccented and lower-case, so a heading matches only once normalisation
    // brings it to that form.
    return key in setOf(
        "histoire de la maladie", "histoire clinique", "episode actuel", "diagnostic retenu",
        "diagnostics retenus", "diagnostic de sortie", "examen clinique", "examen physique",
        "examens complementaires", "resultats des examens", "evolution",
        "evolution clinique", "conclusion", "conclusions", "synthese",
        "resume clinique", "resume d hospitalisation", "au total",
        "prise en charge hospitaliere", "motif d hospitalisation", "motif de consultation",
    )
}

// Keeps the first entry of each text, in order.
internal fun documentUnderstandingLines(items: List<MedicalDocumentEntry>): List<String> =
    items
        .filter { it.category.wire == "current_episode" && it.text.isNotBlank() }
        .distinctBy { it.text }
        .map { it.text }

internal fun anamnesisQualityWarnings(b: BilanData, raw: String): List<String> =
    anamnesisQualityChecks(b, raw).map { it.message }

internal fun anamnesisQualityChecks(b: BilanData, raw: String): List<SummaryCheck> = buildList {
    val omitted = omittedCurrentAnamnesisMeasures(b)
    // With eight omitted measures, the first six are joined and a closing note says other values
    // remain in the bilan.
    if (omitted.isNotEmpty()) add(SummaryCheck(
        "omitted-measures", SummaryCheckKind.NOTE,
        "Constantes non reprises par le filtre rouge : ${omitted.take(6).joinToString(" ; ")}${if (omitted.size > 6) " ; autres valeurs disponibles dans le bilan." else "."}"
    ))

    // Fires only when the age cannot be computed and at least one of the five vital signs is
    // filled.
    if (calculateAgeInMonths(b.dateNaissance, b.date) == null && listOf(b.fc, b.tension, b.spo2, b.fr, b.temperature).any(String::isNotBlank)) {
        add(SummaryCheck(
            "missing-age", SummaryCheckKind.MISSING_INFORMATION,
            "Âge non déterminable : le classement de certaines constantes n'est pas disponible. Vérifier les valeurs du bilan."
        ))
    }
    // Only confirmed documents count and uncertain items are skipped; however many items fail, one
    // check is added.
    if (getMedicalDocuments(b).orEmpty().filter { it.confirmedAt.isNotBlank() }.any { document ->
        document.items.any { it.category.wire == "biology" && !it.uncertain && !biologySummaryHasUsableUnit(it.text) }
    }) add(SummaryCheck(
        "missing-biology-unit-or-attribution", SummaryCheckKind.MISSING_INFORMATION,
        "Des résultats biologiques sans unité exploitable ou non attribuables sont exclus : vérifier le document."
    ))

    val episode = normalizedClinicalText(raw)
    val signs = normalizedClinicalText(b.respiratoire, b.cardiovasculaire, b.abdominal, b.signesVigilance)
    // A term is flagged when one source affirms it and the other matches its contrary pattern, in
    // either direction; each term gives at most one check.
    listOf("", "vomissements", "douleur thoracique").forEach { term ->
        val contraryVocabulary = Regex("" + Regex.escape(term) + "")
        val ambiguous = (ClinicalTextEvidence.containsAffirmed(episode, term) && contraryVocabulary.containsMatchIn(signs)) ||
            (ClinicalTextEvidence.containsAffirmed(signs, term) && contraryVocabulary.containsMatchIn(episode))
        if (ambiguous) add(SummaryCheck(
            "contradiction:$term", SummaryCheckKind.INCONSISTENCY,
            "Mentions possiblement contradictoires pour « $term » entre Événements et l'examen : préciser les sources et leur chronologie."
        ))
    }
}
