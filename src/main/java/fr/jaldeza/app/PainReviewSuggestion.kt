/*
 * Suggests adding a dossier's latest pain change to the events text unless that text already
 * states it. painReviewSuggestion parses the matching history into a time-ordered map and keeps
 * the last neighbouring pair with different scores. alreadyTransmitted then searches pain
 * sentences, alone or joined with the next, for both scores in order with consistent dates and
 * clocks.
 */
package fr.jaldeza.app

import java.math.BigDecimal
import java.time.LocalDateTime

private val numericPain = Regex("""(?:10|[0-9])(?:[.,][0-9]{1,2})?""")
private val enteredPain = Regex("""((?:10|[0-9])(?:[.,][0-9]{1,2})?)(?:\s*/\s*10)?""")
private val statedPain = Regex("""(?iu)\b(?:douleurs?|EVA|(?-i:EN))\b""")
/**
 * The lookarounds keep parts of dates such as 12/10/2024 from being read as scores.
 */
private val statedScore = Regex("""(?<![\d/.,])((?:10|[0-9])(?:[.,][0-9]{1,2})?)\s*/\s*10(?![\d/])""")
private val sharedScale = Regex("""(?iu)\bde\s+((?:10|[0-9])(?:[.,][0-9]{1,2})?)\s+([àa])\s+(?=(?:10|[0-9])(?:[.,][0-9]{1,2})?\s*/\s*10\b)""")
private val statedClock = Regex("""(?i)(?<![\d/])([01]?\d|2[0-3])\s*(?::|h)\s*([0-5]\d)(?::([0-5]\d))?(?!\d)""")
private val statedDate = Regex("""\b(\d{2}/\d{2}/\d{4})\b""")
/**
 * A period followed by a digit is not a break, so decimals like 7.5 stay in one sentence.
 */
private val sentenceBreak = Regex("""[!?;\n]+|\.(?!\d)""")
/**
 * These words and the symbols below are all that may stand between two scores; anything left over
 * means the scores are not one stated change.
 */
private val betweenScoresWords = Regex("""(?iu)\b(?:[àa]|h|le|de|puis|et|ensuite|contre|vers|maintenant|actuellement|passée?|cotée?|notée?|réévaluée?|évaluée?|douleurs?|EVA|(?-i:EN))\b""")
private val betweenScoresPunctuation = Regex("""[0-9\s/:.,;()→>-]+""")
/**
 * Sentences with these target or hypothesis words never count as already transmitted.
 */
private val intendedScore = Regex("""(?iu)\b(?:objectif|cible|prévu|prévue|visée?|souhaitée?|hypothèse|si)\b""")

/**
 * Caps the value at ten and normalizes it: "7,50" gives "7.5", and "10,5" passes the pattern but
 * returns null.
 */
private fun painScore(raw: String): String? {
    if (!numericPain.matches(raw)) return null
    val value = raw.replace(',', '.').toBigDecimalOrNull() ?: return null
    if (value > BigDecimal.TEN) return null
    return value.stripTrailingZeros().toPlainString()
}

/**
 * Seconds are compared only when the text states them.
 */
private fun MatchResult.clockMatches(time: LocalDateTime): Boolean =
    groupValues[1].toInt() == time.hour &&
        groupValues[2].toInt() == time.minute &&
        (groupValues[3].isEmpty() || groupValues[3].toInt() == time.second)

// Whether the events text already states the pain change from the before score to the after score.
private fun alreadyTransmitted(
    events: String,
    before: PainReading,
    after: PainReading,
    repeated: Boolean
): Boolean = sentenceBreak.split(events)
    .map { it.trim() }
    .filter { it.isNotEmpty() }
    .let { sentences ->
        sequence {
            sentences.forEachIndexed { index, sentence ->
                if (!statedPain.containsMatchIn(sentence)) return@forEachIndexed
                yield(sentence)
                // A following sentence that mentions pain or starts with "puis" is also tried
                // joined, so "EVA 6/10 ; puis 3/10" matches as a pair.
                sentences.getOrNull(index + 1)?.let { following ->
                    if (statedPain.containsMatchIn(following) ||
                        following.startsWith("puis ", ignoreCase = true)
                    ) yield("$sentence ; $following")
                }
            }
        }
    }
    .any { sentence ->
        if (intendedScore.containsMatchIn(sentence)) return@any false
        // Example: "de 3 à 7/10" becomes "de 3/10 à 7/10", so both ends count as scores.
        val normalizedSentence = sharedScale.replace(sentence) { "de ${it.groupValues[1]}/10 à " }
        val scoreMatches = statedScore.findAll(normalizedSentence).toList()
        val scores = scoreMatches.map { painScore(it.groupValues[1]) }
        val dates = statedDate.findAll(sentence).map { it.value }.toList()
        val clocks = statedClock.findAll(sentence).toList()
        val beforeDate = before.timestamp.substringBefore(' ')
        val afterDate = after.timestamp.substringBefore(' ')
        (1 until scores.size).any { index ->
            val between = normalizedSentence.substring(
                scoreMatches[index - 1].range.last + 1,
                scoreMatches[index].range.first
            )
            // Dates pass if absent, if a single date equals both same-day readings, or if there is
            // one per score aligned with the pair.
            val reportsAreNamed = dates.isEmpty() ||
                dates.size == 1 && dates.single() == beforeDate && beforeDate == afterDate ||
                dates.size == scores.size && dates[index - 1] == beforeDate && dates[index] == afterDate
            // Without clocks only an unrepeated pair matches; otherwise each score needs its own
            // clock matching its reading's time.
            val clocksArePlaced = clocks.isEmpty() && !repeated ||
                clocks.size == scores.size &&
                clocks[index - 1].clockMatches(before.at) &&
                clocks[index].clockMatches(after.at)
            // Scores are compared as normalized strings, so "6,0/10" in the text equals an entered
            // "6".
            between.replace(betweenScoresWords, "").replace(betweenScoresPunctuation, "").isEmpty() &&
                scores[index - 1] == before.score &&
                scores[index] == after.score &&
                reportsAreNamed &&
                clocksArePlaced
        }
    }

/** Requires exact timestamps and a valid pain score; equal consecutive scores stay silent. */
fun painReviewSuggestion(
    bilan: BilanData,
    history: List<VitalSnapshot>
): ReviewSuggestion? {
    // No suggestion without a mission tracking id or while the patient is flagged absent.
    if (bilan.missionTrackingId.isBlank() || bilan.patientAbsentActif) return null
    val key = bilan.vitalDossierKey()
    val entries = sortedMapOf<LocalDateTime, PainReading>().apply {
        history.filter { it.dossierKey == key && it.douleur.isNotBlank() }.forEach { snapshot ->
            val at = snapshot.recordedAt.reportMeasurementTime() ?: return null
            // Accepts "6", "6,5" or "6 / 10"; the captured number is kept as entered for display.
            val match = enteredPain.matchEntire(snapshot.douleur.trim()) ?: return null
            val entered = match.groupValues[1]
            val score = painScore(entered) ?: return null
            val entry = PainReading(at, snapshot.recordedAt, entered, score)
            when (val existing = this[at]) {
                null -> put(at, entry)
                else -> {
                    // Equal duplicates collapse; disagreements are invalid attribution, not a series.
                    if (existing.score != score) return null
                }
            }
        }
    }.values.zipWithNext()
    // Example: scores 4, 4, 6 give pairs (4,4) and (4,6), so the last differing pair is 4 then 6.
    val (before, after) = entries.lastOrNull { it.first.score != it.second.score } ?: return null
    // When the same score pair occurs more than once, the events text must state matching clock times.
    val repeated = entries.count {
        it.first.score == before.score && it.second.score == after.score
    } > 1
    if (alreadyTransmitted(bilan.pleEvenement, before, after, repeated)) return null
    val summary =
        "Douleur cotée à ${before.entered}/10 le ${before.timestamp}, puis à ${after.entered}/10 le ${after.timestamp}."
    return ReviewSuggestion(
        key = reviewEvidenceKey(
            "pain",
            before.at.toString(),
            before.score,
            after.at.toString(),
            after.score
        ),
        title = "Ajouter la dernière variation de douleur à la transmission ?",
        explanation = "Deux relevés successifs de douleur indiquent des valeurs différentes.",
        sources = listOf(
            "Surveillance du ${before.timestamp} — EVA ${before.entered}/10",
            "Surveillance du ${after.timestamp} — EVA ${after.entered}/10"
        ),
        destination = "constantes_series",
        draft = summary
    )
}
