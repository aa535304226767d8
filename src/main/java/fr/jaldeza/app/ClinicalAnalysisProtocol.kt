/*
 * Checks whether rewritten clinical event clauses keep the meaning of quoted narrative text, and
 * runs a scope-guarded analysis request. completeEventText walks one narrative source and requires
 * each candidate's quote to follow the previous one verbatim. sameEventClause then compares each
 * quote with its rewrite, using folded, article-free word lists, or request term pairs for request
 * sentences. runQualifiedAnalysis calls its injected capability, scope, source and send functions
 * in a fixed order and rechecks the scope after each suspending step.
 */
package fr.jaldeza.app

import java.text.Normalizer
import java.util.Locale

/**
 * Applied to folded text, so accentless spellings cover accented ones. Any hit (a digit, a
 * comparison sign, or a negation, hedge, relative, timing, medication or history word) blocks
 * every comparison except the exact-text match.
 */
private val sensitiveEvent = Regex("""\d|[?<>≤≥±%]|\b(?:ne|n'|non|pas|plus|sans|aucun\w*|absence|nie|ni|jamais|negati\w*|impossible|inconnu\w*|incertain\w*|selon|d'apres|rapport\w*|declar\w*|disait|aurai\w*|serai\w*|pourrai\w*|peut-etre|possible\w*|suspec\w*|hypoth\w*|probable\w*|semble\w*|fils|fille|mere|pere|proche\w*|conjoint\w*|epou\w*|famill\w*|hier|avant|apres|prevu\w*|envisag\w*|attente|transfere\w*|realise\w*|effectue\w*|prescri\w*|ordonnance|administ\w*|pris\w*|arret\w*|dose\w*|allerg\w*|ancien\w*|antecedent\w*|corrig\w*)\b""")
/**
 * Folding removes accents first, so "l'épaule" yields "l" and "epaule", and the article filter
 * then drops "l".
 */
private val eventWord = Regex("""[a-z0-9]+""")
internal val eventArticles = setOf("le", "la", "les", "l", "du", "de", "d", "des", "un", "une", "au", "aux")
private val nominalRequest = Regex("""^(?:appel|demande) (?:des? |du |d')(.+?) (?:pour|afin de|afin d')\s*(.+)$""")
private val verbalRequest = Regex("""^(.+?) (?:demandent|demande|sollicitent|sollicite|requierent|requiert) (.+)$""")

/**
 * Folding makes "Réévaluation" and "reevaluation" compare equal, and turns the typographic
 * apostrophe into the ASCII one that the regexes expect.
 */
private fun foldedEvent(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD)
        .replace(Regex("""\p{M}+"""), "")
        .lowercase(Locale.FRENCH)
        .replace('’', '\'')

private fun eventTerms(text: String): List<String> =
    eventWord.findAll(text).map { it.value }
        .filterNot(eventArticles::contains)
        .toList()

private fun exactClauseText(text: String): String =
    text.trim().replace(Regex("""\s+"""), " ").lowercase(Locale.FRENCH)

private fun sameEventClause(quote: String, proposed: String): Boolean {
    // Only this verbatim check, which ignores case and spacing, can accept a clause that
    // sensitiveEvent matches.
    if (exactClauseText(quote) == exactClauseText(proposed)) return true
    val original = foldedEvent(quote).trim()
    val candidate = foldedEvent(proposed).trim()
    if (sensitiveEvent.containsMatchIn(original) || sensitiveEvent.containsMatchIn(candidate)) return false
    // If the quote parses as a request, the rewrite must parse into equal term lists. An unparsed
    // rewrite gives null, which is never equal to a pair, so it is rejected.
    requestTermPair(original)?.let { return it == requestTermPair(candidate) }
    // For example, "La patiente tousse." and "patiente tousse" both give [patiente, tousse] and so
    // match.
    return eventTerms(original) == eventTerms(candidate)
}

private fun requestTermPair(text: String): Pair<List<String>, List<String>>? {
    val value = text.trimEnd('.').trim()
    val match = nominalRequest.matchEntire(value) ?: verbalRequest.matchEntire(value) ?: return null
    return eventTerms(match.groupValues[1]) to eventTerms(match.groupValues[2])
}

// Joins the candidate texts only when their quotes cover the narrative in order, with nothing left over.
internal fun completeEventText(
    sources: List<ClinicalAnalysisSource>,
    candidates: List<EventCandidate>,
): String? {
    // singleOrNull gives null when no source matches or when several do, so the walk needs exactly
    // one narrative.
    val narrative = sources.singleOrNull { it.id == "plet" && it.isEventNarrative }?.text
        ?: return null
    if (candidates.isEmpty()) return null
    var cursor = 0
    candidates.forEach { candidate ->
        while (cursor < narrative.length && narrative[cursor].isWhitespace()) cursor++
        if (!narrative.startsWith(candidate.quote, cursor) ||
            !sameEventClause(candidate.quote, candidate.text)
        ) {
            return null
        }
        cursor += candidate.quote.length
    }
    val remainder = narrative.substring(cursor)
    // For the narrative "A. B." with quotes "A." and "B.", the cursor moves 0→2, then 3→5. The
    // remainder is empty, so the texts are joined.
    return candidates.joinToString(" ") { it.text }.takeIf { remainder.isBlank() }
}

suspend fun runQualifiedAnalysis(
    selected: String?,
    capability: suspend () -> String?,
    currentScope: () -> String?,
    sources: suspend () -> List<ClinicalAnalysisSource>,
    send: suspend (ClinicalAnalysisRequest, String) -> QualifiedBilanAnalysis,
): QualifiedBilanAnalysis? {
    selected ?: return null
    // Because of short-circuiting, currentScope is not called when the capability already differs.
    if (capability() != selected || currentScope() != selected) {
        throw ClinicalAnalysisUnavailable("L'autorisation GPT a changé. Vérifiez l'accès dans les réglages de l'analyse.")
    }
    val fetchedSources = sources()
    val request = ClinicalAnalysisRequest(fetchedSources)
    // Sources are fetched while suspended, so the scope may have changed in the meantime. A stale
    // scope aborts the request before send runs.
    if (currentScope() != selected) {
        throw ClinicalAnalysisUnavailable("L'autorisation GPT a changé pendant la préparation.")
    }
    val analysis = send(request, selected)
    // A result is returned only if the scope is still the selected one after the request.
    if (currentScope() != selected) {
        throw ClinicalAnalysisUnavailable("Le mode d'analyse ou l'activation de l'appareil a changé.")
    }
    return analysis
}

fun fixedClinicalAnalysisFixture(): List<ClinicalAnalysisSource> = listOf(
    ClinicalAnalysisSource(
        id = "plet-1",
        origin = "manual",
        speaker = "relative",
        text = "Cas fictif. Selon le proche, une réévaluation est demandée. La personne dit ne pas avoir chuté.",
    ),
    ClinicalAnalysisSource(
        id = "scanner-1",
        origin = "document",
        speaker = "unknown",
        text = "Ordonnance fictive datée du 2 janvier. Mention imprimée : traitement exemple A. Prise actuelle inconnue.",
    ),
    ClinicalAnalysisSource(
        id = "ecg-1",
        origin = "document",
        speaker = "unknown",
        text = "ECG fictif. Durée du QRS imprimée par l'appareil : 92 ms.",
    ),
)
