/*
 * Builds review cards for passages that a secondary OCR pass read on a photographed medical
 * document and that the primary pass does not confirm. buildSecondaryOcrReview groups both passes'
 * entries by page, adds raw secondary text lines that look clinical and are not already covered,
 * and hands each page to reviewPage. reviewPage links each secondary row to primary rows by quote,
 * photo region, medication name, dose slot and anchor, and keeps only the best-scoring links. It
 * then drops secondary rows that uniquely and identically match a primary row. The remaining cards
 * get a SHA-256 id, are deduplicated, are flagged for competing doses, and are capped at 120 per
 * page and 600 overall.
 */
package fr.jaldeza.app

import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale

/**
 * Overall card cap; the page loop stops once exactly this many cards are collected.
 */
private const val SECONDARY_REVIEW_BATCH_LIMIT = 600
/**
 * Per-page cap, applied both to fallback lines taken from raw text and to cards added for one
 * page.
 */
private const val SECONDARY_REVIEW_PAGE_LIMIT = 120
private val reviewAccents = Regex("\\p{M}+")
private val reviewSpaces = Regex("\\s+")
/**
 * Used by reviewKey so that "2,5 mg" and "2.5 mg" produce the same key.
 */
private val reviewDecimal = Regex("(?<=\\d),(?=\\d)")
/**
 * Words are lowercase and unaccented, so the pattern only matches text already in that form.
 */
internal val reviewNegation = Regex("\\b(?:absence d[e]?|pas d[e]?|sans|aucune?s?|aucuns?|ni|non|negati[fv]e?s?)\\b")
/**
 * Matched against reviewKey output: either a clinical keyword or a number followed by a unit, such
 * as "500 mg" or "2.5 ml".
 */
private val clinicalReviewCue = Regex(
    "\\b(?:allergies?|allergique|intoleran(?:ce|t)|antecedents?|atcd|appendicectomie|opere[es]?|" +
        "chirurgie|hospitalise[es]?|posologie|traitements?|comprime[es]?s?|gelules?|injections?|par voie|" +
        "fois par jour|si besoin|diabete|asthme|hypertension)\\b|\\b\\d+(?:[.,]\\d+)?\\s*" +
        "(?:mg|mcg|µg|ug|ui|ml|g)\\b",
)
/**
 * Uses a whole-key match, so a bare heading such as "traitements en cours :" is rejected even
 * though it contains a cue word.
 */
private val clinicalHeadingOnly = Regex(
    "^(?:ordonnances?|antecedents?(?: familiaux| medicaux| chirurgicaux)?|atcd(?: familiaux| medicaux| " +
        "chirurgicaux)?|allergies?(?: connues)?|traitements?(?: au domicile| habituels?| en cours)?|posologie|" +
        "chirurgie|medicaments?)\\s*:?$",
)

// Lab values written in free text are not offered as review fragments.
private val labUnitInFreeText =
    Regex("(?:mmol|[µμu]mol|mg|g|ui|meq)\\s*/\\s*(?:dl|l)\\b")

/**
 * Comparison key: lowercases in the root locale, decomposes to NFD and strips combining marks,
 * turns the typographic apostrophe into a plain one, replaces decimal commas with dots, collapses
 * whitespace and trims. For example "Élevée  2,5 MG" becomes "elevee 2.5 mg".
 */
internal fun reviewKey(value: String) =
    value
        .lowercase(Locale.ROOT)
        .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(reviewAccents, "") }
        .replace('\u2019', '\'')
        .replace(reviewDecimal, ".")
        .replace(reviewSpaces, " ")
        .trim()

/**
 * Negations are removed before apostrophes are replaced because "pas d" only matches when a word
 * boundary follows it. Example: "pas d'allergie" becomes "allergie".
 */
internal fun reviewAnchor(text: String) =
    text
        .replace(reviewNegation, " ")
        .replace('\'', ' ')
        .replace(reviewSpaces, " ")
        .trim()

/**
 * Accepts only 3 to 4000 characters. An unattributed prescription stop is accepted before any
 * other check. Otherwise the text must not be a bare heading or a free-text lab unit, must carry a
 * clinical cue or a detected medication name, and must not read as an administrative line, a
 * biology heading or a parsable biology result.
 */
private fun reviewableFragment(quote: String): Boolean {
    if (quote.length !in 3..4000) return false
    if (isUnattributedPrescriptionStop(quote)) return true
    val key = reviewKey(quote)
    if (clinicalHeadingOnly.matches(key) || labUnitInFreeText.containsMatchIn(key)) return false
    // Medication names are detected on the raw quote, while cues are matched on the normalized
    // key.
    if (!clinicalReviewCue.containsMatchIn(key) &&
        detectedPrescriptionMedicationNames(quote).isEmpty()
    ) return false
    return !isMedicalDocumentAdministrativeLine(quote) &&
        !isBiologyDocumentHeading(quote) &&
        parseBiologyDocumentResult(quote) == null
}

/**
 * Maps page index to rows. Biology items and items with a blank quote or text are skipped.
 * Unclassified items are kept only if reviewable, unless includePrimaryUnclassified is set. An
 * item on several pages shares one ReviewRow across those pages, and an item without a sourcePages
 * entry is dropped.
 */
private fun reviewEntries(
    extraction: MedicalDocumentBatchExtraction,
    includePrimaryUnclassified: Boolean = false,
) = buildMap<Int, MutableList<ReviewRow>> {
    extraction.extraction.items.forEachIndexed { index, item ->
        if (
            item.category == MedicalDocumentCategory.BIOLOGY ||
            item.sourceQuote.isBlank() || item.text.isBlank()
        ) return@forEachIndexed
        if (
            !includePrimaryUnclassified &&
            item.category == MedicalDocumentCategory.OTHER &&
            !reviewableFragment(item.sourceQuote)
        ) return@forEachIndexed
        val row = ReviewRow(item, index)
        extraction.sourcePages.getOrElse(index) { emptySet() }.forEach { page ->
            getOrPut(page) { mutableListOf() }.add(row)
        }
    }
}

/**
 * Intersection over union. Example: two 10×10 boxes offset by 5 horizontally give intersection 50
 * and union 150, a ratio of 0.33, which is below 0.65, so the result is false. Degenerate boxes
 * with zero union never overlap.
 */
private fun overlaps(
    first: SecondaryOcrRegion,
    second: SecondaryOcrRegion,
    minimum: Float = 0.65f,
): Boolean {
    val width = (minOf(first.right, second.right) - maxOf(first.left, second.left)).coerceAtLeast(0f)
    val height = (minOf(first.bottom, second.bottom) - maxOf(first.top, second.top)).coerceAtLeast(0f)
    val intersection = width * height
    val firstArea = (first.right - first.left) * (first.bottom - first.top)
    val secondArea = (second.right - second.left) * (second.bottom - second.top)
    val union = firstArea + secondArea - intersection
    return union > 0f && intersection >= union * minimum
}

/**
 * Returns an empty key for non-medication categories, or when no name is given and the text yields
 * zero or several detected names. Callers treat an empty key as "no medication".
 */
private fun medicationKey(item: SecondaryOcrReviewItem) =
    if (item.entry.category in medicationDocumentCategories) {
        reviewKey(
            item.entry.medicationName.ifBlank {
                detectedPrescriptionMedicationNames(item.entry.text).singleOrNull().orEmpty()
            },
        )
    } else {
        ""
    }

/**
 * Requires both regions, the same page and source hash, an IoU of at least 0.80, two non-empty
 * doses that differ once spaces are removed ("500 mg" equals "500mg"), and the same non-empty
 * medication key.
 */
private fun competingDoseInSameZone(
    first: SecondaryOcrReviewItem,
    second: SecondaryOcrReviewItem,
): Boolean {
    val firstBox = first.region ?: return false
    val secondBox = second.region ?: return false
    if (
        first.pageIndex != second.pageIndex ||
        first.sourceHash != second.sourceHash ||
        !overlaps(firstBox, secondBox, 0.80f)
    ) return false
    val firstDose = reviewKey(first.entry.dose).replace(" ", "")
    val secondDose = reviewKey(second.entry.dose).replace(" ", "")
    if (firstDose.isEmpty() || secondDose.isEmpty() || firstDose == secondDose) return false
    val firstMedication = medicationKey(first)
    return firstMedication.isNotEmpty() && firstMedication == medicationKey(second)
}

/**
 * Cards on the same page with different source hashes never conflict. Otherwise a shared id, any
 * shared primary index, or a competing dose in the same zone counts as a conflict.
 */
fun SecondaryOcrReviewItem.conflictsWith(other: SecondaryOcrReviewItem): Boolean {
    if (pageIndex == other.pageIndex && sourceHash != other.sourceHash) return false
    return id == other.id ||
        primaryIndexes.any { it in other.primaryIndexes } ||
        (sourceHash.isNotBlank() && competingDoseInSameZone(this, other))
}

/**
 * Groups located cards that have a dose by medication key and compares every pair within a group.
 * Both cards of a competing pair are marked, and each gets the reason appended and high
 * uncertainty.
 */
private fun flagCompetingDoses(
    cards: List<SecondaryOcrReviewItem>,
): List<SecondaryOcrReviewItem> {
    val competing = mutableSetOf<String>()
    cards.filter { it.region != null && it.entry.dose.isNotBlank() }
        .groupBy { medicationKey(it) }
        // Distinct posology paragraphs carry legitimate dose combinations such
        // as 12 mg then 16 mg; this detector is only for one OCR zone.
        .forEach { (medication, members) ->
            if (medication.isEmpty() || members.size < 2) return@forEach
            members.indices.forEach { first ->
                for (second in first + 1 until members.size) {
                    if (competingDoseInSameZone(members[first], members[second])) {
                        competing += members[first].id
                        competing += members[second].id
                    }
                }
            }
        }
    // Returns the input list itself when no pair competes.
    if (competing.isEmpty()) return cards
    return cards.map { card ->
        if (card.id !in competing) card
        else {
            val reason = "Dosages concurrents dans la même zone de la photographie"
            card.copy(
                entry = card.entry.copy(
                    uncertaintyReason =
                        listOf(card.entry.uncertaintyReason, reason).joinToString(" · "),
                ),
                reason = reason,
                uncertainty = "Élevée",
            )
        }
    }
}

// Maps a region to the range of the 32 horizontal page strips it spans.
private fun verticalStrips(region: SecondaryOcrRegion): IntRange {
    // Coordinates are scaled by 32 and clamped to 0..31. Example: top 0.10 and bottom 0.20 give
    // strips 3..6. If bottom is above top, the range is empty.
    val strips = 32f
    return (region.top * strips).toInt().coerceIn(0, 31)..
        (region.bottom * strips).toInt().coerceIn(0, 31)
}

/**
 * Each field is length-prefixed so that boundaries stay unambiguous: ("ab","c") gives "2:ab1:c"
 * and ("a","bc") gives "1:a2:bc". The hex digest is 64 characters long.
 */
private fun reviewId(hash: String, pageIndex: Int, item: MedicalDocumentEntry): String =
    MessageDigest.getInstance("SHA-256")
        .digest(
            listOf(
                hash, pageIndex.toString(), item.category.wire, item.sourceQuote, item.text,
                item.medicationName, item.dose, item.route, item.frequency,
                item.duration, item.date,
            ).joinToString("") { "${it.length}:$it" }.toByteArray(),
        )
        .joinToString("") { "%02x".format(it) }

/**
 * The id is recomputed because the hash is part of it. An unchanged hash returns the same object.
 */
fun SecondaryOcrReviewItem.withSourceHash(hash: String) =
    if (sourceHash == hash) this else copy(sourceHash = hash, id = reviewId(hash, pageIndex, entry))

/**
 * For a paragraph quoted by at least two rows, each with a distinct non-empty name, finds each
 * row's dose inside its line. The line is the text after the last ": ", with trailing dots
 * trimmed. The line must occur once in the paragraph and the dose once in the line. Each dose span
 * is then replaced with "[dosage]", giving a template for comparing paragraphs.
 */
private fun splitPrescriptionParagraphs(grouped: Map<String, List<ReviewRow>>) = buildMap {
    grouped.forEach { (paragraph, items) ->
        if (items.size < 2 || items.any { it.name.isEmpty() }) return@forEach
        val distinctNames = items.distinctBy { it.name }
        if (distinctNames.size != items.size) return@forEach
        val slots =
            items.mapNotNull { item ->
                val line = item.text.substringAfterLast(": ").trimEnd('.')
                // The first of the row's fields is taken as the dose to locate.
                val dose = item.fields.first()
                if (line.isBlank() || dose.isBlank() || item.name !in line) return@mapNotNull null
                val lineStart = paragraph.indexOf(line)
                val doseStart = line.indexOf(dose)
                if (
                    lineStart < 0 || doseStart < 0 || paragraph.lastIndexOf(line) != lineStart ||
                    line.lastIndexOf(dose) != doseStart
                ) return@mapNotNull null
                val start = lineStart + doseStart
                start until start + dose.length
            }.sortedByDescending { it.first }
        // Slots are sorted by descending start. A pair overlaps when the later-sorted slot ends at
        // or after the earlier slot's start, and any overlap or unlocated dose discards the
        // paragraph.
        if (slots.size != items.size ||
            slots.zipWithNext().any { (lower, upper) -> upper.last >= lower.first }
        ) return@forEach
        this[paragraph] = StringBuilder(paragraph).run {
            // Replacing from the end backwards keeps the offsets of earlier slots valid.
            slots.forEach { slot -> replace(slot.first, slot.last + 1, "[dosage]") }
            toString()
        }
    }
}

/**
 * True only when both quotes have templates, the names match and the templates are equal, so two
 * paragraphs that differ only in their doses count as the same slot.
 */
private fun sameParagraphDoseSlot(
    primarySlots: Map<String, String>,
    alternateSlots: Map<String, String>,
    primary: ReviewRow,
    alternate: ReviewRow,
) =
    primarySlots[primary.quote]?.let { slot ->
        primary.name == alternate.name && slot == alternateSlots[alternate.quote]
    } ?: false

/**
 * Keeps the highest score seen for each primary row.
 */
private fun recordLink(links: MutableMap<ReviewRow, Int>, primary: ReviewRow, score: Int) {
    links[primary] = maxOf(links[primary] ?: 0, score)
}

/**
 * Link scores: same quote 5 when the rows agree, otherwise 4. Overlapping region 3, tried only
 * when no quote link exists. Same name 5 with a matching dose slot, otherwise 2. Same anchor of at
 * least 8 characters 1. Only the top-scoring links survive, and ties keep several links.
 */
private fun reviewPage(
    page: SecondaryOcrPageEvidence,
    primary: List<ReviewRow>,
    alternate: List<ReviewRow>,
): List<SecondaryOcrReviewItem> {
    val primaryQuoteMatcher = PhotoQuoteIndex(page.primaryCells)
    val alternateQuoteMatcher = PhotoQuoteIndex(page.cells)
    val primaryByQuote = primary.groupBy { it.quote }
    val primaryPrescriptionSlots = splitPrescriptionParagraphs(primaryByQuote)
    val alternatePrescriptionSlots = splitPrescriptionParagraphs(alternate.groupBy { it.quote })
    val primaryByName = primary.filter { it.name.isNotBlank() }.groupBy { it.name }
    val primaryByAnchor = primary.filter { it.anchor.length >= 8 }.groupBy { it.anchor }
    // Indexing primary boxes by strip limits region comparisons to rows in the same horizontal
    // bands.
    val primaryByStrip =
        buildMap<Int, MutableList<Pair<ReviewRow, SecondaryOcrRegion>>> {
            primary.forEach { row ->
                val box = primaryQuoteMatcher.region(row.item, page) ?: return@forEach
                verticalStrips(box).forEach { strip ->
                    getOrPut(strip) { mutableListOf() }.add(row to box)
                }
            }
        }

    // Alternate rows with equal entries, such as a multi-page item listed twice, collapse to one
    // candidate.
    val candidates = alternate.distinctBy { it.item }.map { candidate ->
        val box = alternateQuoteMatcher.region(candidate.item, page)
        val links = buildMap<ReviewRow, Int> {
            primaryByQuote[candidate.quote].orEmpty().forEach { primaryRow ->
                recordLink(this, primaryRow, if (candidate.agreesWith(primaryRow)) 5 else 4)
            }
            if (box != null && isEmpty()) {
                verticalStrips(box).forEach { strip ->
                    primaryByStrip[strip].orEmpty().forEach { (primaryRow, primaryBox) ->
                        if (overlaps(box, primaryBox)) recordLink(this, primaryRow, 3)
                    }
                }
            }
            primaryByName[candidate.name].orEmpty().forEach { primaryRow ->
                recordLink(
                    this,
                    primaryRow,
                    if (sameParagraphDoseSlot(primaryPrescriptionSlots, alternatePrescriptionSlots, primaryRow, candidate)) 5 else 2,
                )
            }
            primaryByAnchor[candidate.anchor].orEmpty().forEach { primaryRow ->
                recordLink(this, primaryRow, 1)
            }
        }.let { byPrimary ->
            val bestScore = byPrimary.values.maxOrNull()
            byPrimary.filterValues { score -> score == bestScore }
                .map { (primary, score) -> ReviewLink(primary, score) }
        }
        ReviewCandidate(candidate, box, links)
    }

    // Holds, for each primary index, the best-link scores of every candidate pointing to it.
    val alternateScoresByPrimary =
        candidates.flatMap { candidate -> candidate.links.map { it.primary.index to it.score } }
            .groupBy({ it.first }, { it.second })

    return candidates.mapNotNull { candidate ->
        val alternateRow = candidate.alternate
        val linked = candidate.links.singleOrNull()
        val primaryScores = linked?.let { alternateScoresByPrimary[it.primary.index].orEmpty() }.orEmpty()
        // Unique only when the candidate has one best link and no other candidate reaches that
        // score on the same primary. Example: two candidates both linked to primary 7 with score 5
        // are neither unique.
        val uniqueLink =
            linked != null && primaryScores.maxOrNull() == linked.score &&
                primaryScores.count { it == linked.score } == 1
        val alternateHasRepeatedQuote = alternateQuoteMatcher.hasRepeatedQuote(alternateRow.item)
        // Dropped when both passes agree: a unique link, a quote not repeated on the photo, the
        // same clinical item, and the same quote or dose slot.
        if (uniqueLink && !alternateHasRepeatedQuote && linked!!.let { link -> alternateRow.sameClinicalItem(link.primary) && (alternateRow.quote == link.primary.quote || sameParagraphDoseSlot(primaryPrescriptionSlots, alternatePrescriptionSlots, link.primary, alternateRow)) }) {
            null
        } else {
            // Also dropped: an unclassified secondary passage whose uniquely linked primary row is
            // classified and has the identical quote.
            if (uniqueLink && alternateRow.item.category == MedicalDocumentCategory.OTHER && linked!!.primary.item.category != MedicalDocumentCategory.OTHER && linked.primary.quote == alternateRow.quote && !alternateHasRepeatedQuote) {
                null
            } else {
            val status =
                when {
                    alternateHasRepeatedQuote -> "Passage répété sur la photo : vérifier chaque occurrence"
                    alternateRow.item.category == MedicalDocumentCategory.OTHER -> "Passage non classé : choisir la rubrique après vérification"
                    candidate.links.isEmpty() -> "Passage lu uniquement par PaddleOCR"
                    !uniqueLink -> "Plusieurs rapprochements possibles"
                    else -> alternateRow.uncertaintyComparedWith(candidate.links.single().primary)
                }
            // "Modérée" is used only for a passage read by the secondary pass alone that is
            // located, not flagged uncertain, classified, not an allergy, and carries a dose if it
            // is a medication. All other cards get "Élevée".
            val confidence =
                if (
                    candidate.links.isEmpty() &&
                    !alternateRow.item.uncertain &&
                    candidate.box != null &&
                    alternateRow.item.category != MedicalDocumentCategory.OTHER &&
                    alternateRow.item.category != MedicalDocumentCategory.ALLERGY &&
                    (alternateRow.item.category !in medicationDocumentCategories ||
                        alternateRow.item.dose.isNotBlank())
                ) {
                    "Modérée"
                } else {
                    "Élevée"
                }
            // Every card is marked uncertain, and its status is appended to any existing reason
            // without blanks or duplicates.
            SecondaryOcrReviewItem(
                entry = alternateRow.item.copy(
                    uncertain = true,
                    uncertaintyReason = (
                        listOf(alternateRow.item.uncertaintyReason, status)
                            .filter(String::isNotBlank)
                            .distinct()
                        ).joinToString(" · "),
                ),
                pageIndex = page.pageIndex,
                primaryIndexes = candidate.links.map { it.primary.index }.toSet(),
                reason = status,
                uncertainty = confidence,
                region = candidate.box,
                sourceHash = page.sourceHash,
                id = reviewId(page.sourceHash, page.pageIndex, alternateRow.item),
                sourceRotationDegrees = page.sourceRotationDegrees,
            )
        }
        }
    }
}

/** Build bounded review cards without allowing either OCR pass to overwrite the other. */
fun buildSecondaryOcrReview(
    primary: MedicalDocumentBatchExtraction,
    secondary: MedicalDocumentBatchExtraction,
    pages: List<SecondaryOcrPageEvidence>,
): List<SecondaryOcrReviewItem> {
    // Pages with a negative index or a biology flag are dropped, duplicates keep the first page,
    // and sorting makes the caps favour earlier pages.
    val validPages =
        pages.filter { it.pageIndex >= 0 && !it.biology }
            .distinctBy { it.pageIndex }
            .sortedBy { it.pageIndex }
    if (validPages.isEmpty()) return emptyList()
    // Primary unclassified items are included so secondary passages can match them.
    val primaryByPage = reviewEntries(primary, includePrimaryUnclassified = true)
    val secondaryByPage = reviewEntries(secondary)
    val items = mutableListOf<SecondaryOcrReviewItem>()

    for (evidence in validPages) {
        // An entry attributed to several pages is kept only on the pages
        // whose secondary OCR cells contain its quote.
        val secondaryItems = secondaryByPage[evidence.pageIndex].orEmpty()
        // Cell keys are built only when some secondary row spans several pages.
        val countSecondaryQuotes =
            secondaryItems.any { secondary.sourcePages[it.index].size > 1 }
        val secondaryQuotes = if (countSecondaryQuotes) {
            evidence.cells.mapTo(mutableSetOf<String>()) { reviewKey(it.text) }
        } else {
            emptySet()
        }
        val structuralAlternates = secondaryItems.filter { row ->
            secondary.sourcePages[row.index].size == 1 ||
                row.quote in secondaryQuotes
        }
        val primaryCandidates = primaryByPage[evidence.pageIndex].orEmpty()
        // Lines already covered by either pass or by the primary cells are
        // not offered again as fallback fragments.
        val primaryKeys = mutableSetOf<String>().apply {
            (structuralAlternates + primaryCandidates).forEach { row ->
                row.item.sourceQuote.lineSequence().forEach { add(reviewKey(it)) }
            }
            evidence.primaryCells.forEach { add(reviewKey(it.text)) }
        }
        // Remaining reviewable lines of the secondary OCR text become bounded
        // review cards.
        val fallbackAlternates = (
            if (evidence.text.isBlank()) evidence.cells.asSequence().map { it.text }
            else evidence.text.lineSequence()
            )
            .filter { literal ->
                val key = reviewKey(literal)
                // add returns false for known keys, so this skips covered lines and repeated lines
                // in one step. Because the sequence is lazy, take stops evaluation after 120
                // accepted lines.
                key.isNotBlank() && primaryKeys.add(key) && reviewableFragment(literal)
            }
            .take(SECONDARY_REVIEW_PAGE_LIMIT)
            .map { quote ->
                ReviewRow(
                    item = MedicalDocumentEntry(
                        category = MedicalDocumentCategory.OTHER,
                        sourceQuote = quote,
                        text = quote,
                        uncertain = true,
                    ),
                    index = -1,
                )
            }
            .toList()
        val alternateRows = structuralAlternates + fallbackAlternates
        if (alternateRows.isEmpty()) continue
        // Example: with 550 cards collected, min(50, 120) leaves room for 50 more.
        val remaining = (SECONDARY_REVIEW_BATCH_LIMIT - items.size)
            .coerceAtMost(SECONDARY_REVIEW_PAGE_LIMIT)
        items += reviewPage(evidence, primaryCandidates, alternateRows)
            .distinctBy { it.id }
            .let(::flagCompetingDoses)
            .take(remaining)
        // take(remaining) guarantees the total never exceeds the cap, so equality is the stopping
        // point.
        if (items.size == SECONDARY_REVIEW_BATCH_LIMIT) break
    }
    return items
}
