/*
 * Builds a size-checked JSON request body from clinical sources, stamps it with a revision taken
 * from a hash of the encoded sources, and later validates a draft response against that same
 * request. Construction runs the two init blocks in order: the first checks counts, lengths and
 * unique ids, the second checks each id, origin and speaker and encodes the sources. readDraft
 * requires the response to echo status, requestId and revision, then requires each summary,
 * proposal and uncertainty item to cite known sources, and groups the lines under headings.
 * Proposals must quote source text exactly, and event-section proposals reach the event text only
 * if none of them is uncertain or cited from anything other than the "plet" narrative.
 */
package fr.jaldeza.app

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ClinicalAnalysisRequest(
    val sources: List<ClinicalAnalysisSource>,
    val requestId: String = UUID.randomUUID().toString(),
) {
    /**
     * Limits are 1 to 100 sources, at most 24,000 characters in total and 1 to 6,000 per text, so
     * two 13,000-character texts fail both checks; duplicate ids fail through require with an
     * IllegalArgumentException instead.
     */
    init {
        if (sources.isEmpty()) {
            throw ClinicalAnalysisUnavailable("Aucune source exploitable pour la rédaction GPT.")
        }
        if (sources.size > 100 ||
            sources.sumOf { it.text.length.toLong() } > 24_000 ||
            sources.any { it.text.length !in 1..SourceLimit }
        ) {
            throw ClinicalAnalysisUnavailable("Les sources dépassent la capacité de rédaction GPT.")
        }
        require(sources.map(ClinicalAnalysisSource::id).distinct().size == sources.size)
    }

    val revision: Long
    val body: JSONObject

    init {
        val encodedSources = JSONArray()
        sources.forEach { source ->
            require(SourceIdPattern.matches(source.id))
            require(source.origin in origins && source.speaker in speakers)
            encodedSources.put(
                JSONObject()
                    .put("id", source.id)
                    .put("origin", source.origin)
                    .put("speaker", source.speaker)
                    .put("text", source.text),
            )
        }
        // Only the sources array is hashed, so requestId has no effect on revision, and identical
        // sources always give the same revision.
        val encoded = encodedSources.toString().toByteArray(Charsets.UTF_8)
        // Keeping 48 bits means revision always fits a Long as a value from 0 up to 2^48 - 1.
        val digest = MessageDigest.getInstance("SHA-256").digest(encoded)
        // The revision is the first 6 bytes of the SHA-256 digest, read big-endian.
        revision = digest.take(6).fold(0L) { value, byte -> (value shl 8) or (byte.toLong() and 0xff) }
        body = JSONObject()
            .put("requestId", requestId)
            .put("revision", revision)
            .put("sources", encodedSources)
    }

    fun readDraft(response: JSONObject): QualifiedBilanAnalysis {
        fun invalid(): Nothing =
            throw ClinicalAnalysisUnavailable("Le brouillon GPT reçu est incomplet ou ne correspond pas aux sources.")

        // Revision is compared as text, so an Int or Long with the same value matches, but a
        // Double such as 5.0 prints "5.0" and is rejected.
        if (response.opt("status") != "draft" ||
            response.opt("requestId") != requestId ||
            (response.opt("revision") as? Number)?.toString() != revision.toString()
        ) {
            invalid()
        }
        // Ids are unique, checked in the first init, so associateBy drops no source.
        val sourceById = sources.associateBy(ClinicalAnalysisSource::id)
        val summary = mutableListOf<String>()
        val proposals = mutableListOf<String>()
        val review = mutableListOf<String>()
        val eventProposals = mutableListOf<EventCandidate>()
        var mixedEvent = false

        // All three arrays must be present, even if empty, and each may hold at most 60 items.
        listOf("summary", "proposals", "uncertainties").forEach { field ->
            val items = response.optJSONArray(field) ?: invalid()
            if (items.length() > 60) {
                invalid()
            }
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: invalid()
                // The text is trimmed before its length is checked, so text made only of spaces is
                // rejected.
                val detail = (item.opt("text") as? String)
                    ?.trim()
                    ?.takeIf { it.length in 1..DraftTextLimit }
                    ?: invalid()
                val ids = item.optJSONArray("sourceIds") ?: invalid()
                if (ids.length() !in 1..20) {
                    invalid()
                }
                val matched = (0 until ids.length()).map { position ->
                    sourceById[ids.opt(position) as? String ?: invalid()] ?: invalid()
                }
                val references = matched.map(ClinicalAnalysisSource::id).distinct().joinToString()
                // A detail "X" citing plet, plet and ecg-1 becomes "X [plet, ecg-1]".
                val line = "$detail [$references]"
                when (field) {
                    "summary" -> summary += line
                    "uncertainties" -> review += line
                    else -> {
                        val target = item.opt("section") as? String ?: invalid()
                        val quote = (item.opt("quote") as? String)
                            ?.takeIf { it.isNotBlank() }
                            ?: invalid()
                        val uncertain = item.opt("uncertain") as? Boolean ?: invalid()
                        // The quote must appear exactly, with matching case, in at least one cited
                        // source.
                        if (target !in sections || matched.none { it.text.contains(quote) }) {
                            invalid()
                        }
                        if (uncertain) {
                            review += line
                        } else {
                            proposals += line
                        }
                        if (target == "event") {
                            // Citing plet twice makes singleOrNull return null, so the item counts
                            // as mixed; once mixedEvent is true it stays true.
                            val narrative = matched.singleOrNull()
                            if (uncertain || narrative?.id != "plet" || !narrative.isEventNarrative) {
                                mixedEvent = true
                            } else {
                                eventProposals += EventCandidate(detail, quote)
                            }
                        }
                    }
                }
            }
        }

        // Sections go in the order summary, proposals, review, with blank lines between them;
        // duplicate lines are removed only under the two headed sections.
        val sections = buildList {
            if (summary.isNotEmpty()) add(summary.joinToString("\n"))
            if (proposals.isNotEmpty()) {
                add(
                    buildString {
                        append("Propositions\n")
                        append(proposals.distinct().joinToString("\n"))
                    },
                )
            }
            if (review.isNotEmpty()) {
                add(
                    buildString {
                        append("Points à relire\n")
                        append(review.distinct().joinToString("\n"))
                    },
                )
            }
        }
        val text = sections.joinToString("\n\n")
        // Every line is non-blank, so this fails only when all three arrays are empty.
        if (text.isBlank()) {
            invalid()
        }
        // When no event proposal was mixed, completeEventText still runs even if eventProposals is
        // empty.
        return QualifiedBilanAnalysis(
            summary = text,
            plet = if (mixedEvent) null else completeEventText(sources, eventProposals),
        )
    }

    companion object {
        private const val SourceLimit = 6_000
        private const val DraftTextLimit = 4_000
        private val SourceIdPattern = Regex("(?:plet|scanner|ecg)(?:[-_][0-9]{1,3})?")
        private val origins = setOf("manual", "document")
        private val speakers = setOf("crew", "relative", "patient", "unknown")
        private val sections = setOf(
            "event",
            "history",
            "surgery",
            "treatment",
            "allergy",
            "lifestyle",
            "unassigned",
        )
    }
}
