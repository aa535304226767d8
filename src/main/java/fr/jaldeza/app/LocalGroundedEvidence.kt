/*
 * Finds fixed vital-sign notations and clinical phrases in reviewed sources and returns them as
 * quotes tied to a scope and revision. Guard checks run first, and any failure returns an empty
 * extraction with a French reason. isWholeReviewedCitation separately accepts only the whole text
 * of one reviewed source.
 */
package fr.jaldeza.app

fun extractGroundedFast(
    sources: List<ReviewedEvidenceSource>,
    expectedScope: String,
    currentScope: String,
    expectedRevision: Long,
    currentRevision: Long,
    interrupted: Boolean,
    sourceLimit: Int = 40
): GroundedExtraction {
    // Failures keep the expected scope and revision, so the caller can tell which request was
    // refused.
    fun stop(reason: String) = GroundedExtraction(expectedScope, expectedRevision, emptyList(), reason)
    if (expectedScope.isBlank() || currentScope != expectedScope) return stop("Le dossier a changé.")
    if (expectedRevision != currentRevision) return stop("Révision du brouillon modifiée.")
    if (interrupted) return stop("Écoute interrompue.")
    // One bad source rejects the whole batch: more than sourceLimit sources, any blank text or
    // text over 2,000 chars, or any id of zero or less.
    if (sources.size > sourceLimit || sources.any { it.original.length > 2_000 || it.original.isBlank() || it.id <= 0 }) {
        return stop("Sources invalides ou trop longues.")
    }
    // Duplicate ids are refused too, so each sourceId names exactly one source.
    if (sources.map { it.id }.distinct().size != sources.size) return stop("Sources invalides ou trop longues.")
    val vital = listOf(
        EvidenceKind.HEART_RATE to Regex("""\bFC\s*[:=]?\s*\d{1,3}\s*(?:/min|bpm)\b""", RegexOption.IGNORE_CASE),
        EvidenceKind.RESPIRATORY_RATE to Regex("""\bFR\s*[:=]?\s*\d{1,3}\s*(?:/min|cycles/min)\b""", RegexOption.IGNORE_CASE),
        EvidenceKind.OXYGEN_SATURATION to Regex("""\bSpO2\s*[:=]?\s*\d{1,3}\s*%""", RegexOption.IGNORE_CASE)
    )
    val clinical = listOf(
        EvidenceKind.PAIN_NEGATION to Regex("""\bpas de douleur thoracique\b""", RegexOption.IGNORE_CASE),
        EvidenceKind.THIRD_PARTY_HISTORY to Regex("""\bla m[eè]re est diab[eé]tique,? pas le patient\b""", RegexOption.IGNORE_CASE),
        EvidenceKind.HISTORICAL_PRESCRIPTION to Regex("""\b(?:une?\s+)?ancienne ordonnance mentionne du ramipril,? traitement actuel inconnu\b""", RegexOption.IGNORE_CASE)
    )
    val result = buildList {
        // Unreviewed sources pass the checks above but are never scanned. For example, "FC: 82
        // bpm" yields HEART_RATE with the offset of "F".
        sources.filter { it.reviewed }.forEach { source ->
            vital.forEach { (kind, rule) ->
                rule.findAll(source.original).forEach {
                    add(GroundedEvidence(source.id, kind, source.original, it.value, it.range.first))
                }
            }
            clinical.forEach { (kind, rule) ->
                rule.findAll(source.original).forEach {
                    add(GroundedEvidence(source.id, kind, source.original, it.value, it.range.first))
                }
            }
        }
    }
    if (result.any { !it.isVerbatim() }) return stop("Source et citation divergentes.")
    // Each source's vitals are added before its phrases, so this sort restores text order within
    // each source.
    return GroundedExtraction(expectedScope, expectedRevision, result.sortedWith(compareBy({ it.sourceId }, { it.offset })))
}

fun isWholeReviewedCitation(candidate: String, sourceId: Long, sources: List<ReviewedEvidenceSource>): Boolean {
    // singleOrNull fails on zero or several matches, and the candidate must equal the source's
    // entire text.
    val source = sources.singleOrNull { it.id == sourceId && it.reviewed } ?: return false
    return candidate == source.original && source.original.isNotBlank() && source.original.length <= 2_000
}
