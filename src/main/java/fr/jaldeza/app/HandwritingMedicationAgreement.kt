/*
 * Upgrades handwritten medication items that carry the unverified-handwriting notice, using a
 * primary OCR read and an optional second read of the same page. If no second read exists, the
 * primary reads come back unchanged. If the printed identity in the scanner text conflicts, every
 * primary read comes back flagged. Otherwise each page's lines are normalized into keys and
 * counted in both raw texts, then matched to items by key. An item is replaced by its local
 * classification only when every agreement check holds.
 */
package fr.jaldeza.app

import java.text.Normalizer
import java.util.Locale

/**
 * \h matches tabs and no-break spaces as well as plain spaces, so a run of them collapses into one
 * space.
 */
private val handwritingHorizontalSpace = Regex("\\h+")

/**
 * A question mark, a square bracket or a negation or doubt phrase anywhere in a quote rules the
 * item out.
 */
private val handwritingUnclearInstruction = Regex(
    "[?\\[\\]]|\\b(?:ne pas|ne plus|stop|illisible|incertain|à confirmer|suspicion)\\b",
    RegexOption.IGNORE_CASE,
)

/**
 * NFC makes composed and decomposed accents equal, so "  Doliprane\t1 G " and "doliprane 1 g" give
 * the same key.
 */
private fun handwritingLineKey(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFC)
        .replace(handwritingHorizontalSpace, " ")
        .trim()
        .lowercase(Locale.ROOT)

/**
 * A line that appears twice on the page gets a count of 2, and later checks accept only a count of
 * 1.
 */
private fun rawHandwritingLines(text: String): Map<String, Int> =
    text.lineSequence()
        .filter(CharSequence::isNotBlank)
        .map(::handwritingLineKey)
        .groupingBy { it }
        .eachCount()

/**
 * Collects names detected in more than one item quote across the reads; an item whose name is in
 * this set is never preselected.
 */
private fun repeatedHandwritingNames(reads: List<MedicalDocumentBatchExtraction>): Set<String> =
    reads.flatMap { read -> read.extraction.items.flatMap { detectedPrescriptionMedicationNames(it.sourceQuote) } }
        .groupingBy { it }
        .eachCount()
        .filterValues { it > 1 }
        .keys

// Only the previously generated handwriting notice may be replaced. The source line must still
// be literal, unique in both raw OCR reads, and the complete medication/dose slot must be agreed.
internal fun preselectAgreedHandwritingMedications(
    comparisons: List<HandwritingPageComparison>,
    catalog: HandwritingNameIndex,
): List<MedicalDocumentBatchExtraction> {
    val primaryReads = comparisons.map { it.primary }
    val paddleReads = comparisons.mapNotNull { it.paddle }
    val scannerText = buildList {
        (primaryReads + paddleReads).forEach { read ->
            read.pageReadbacks.forEach { add(it.text) }
        }
    }
    // This return comes before the identity check, so without a second read no conflict flag is
    // set.
    if (paddleReads.isEmpty()) return primaryReads
    // A conflicting printed identity anywhere in the scanner text stops all preselection, and
    // every primary read is returned flagged with conflictingPatientIdentity.
    if (scannerPrintedIdentity(scannerText).conflict) {
        return primaryReads.map { read ->
            read.copy(conflictingPatientIdentity = true)
        }
    }
    // A name repeated within only one of the two sources still blocks the item.
    val repeatedNames = repeatedHandwritingNames(primaryReads) + repeatedHandwritingNames(paddleReads)
    return comparisons.map { comparison ->
        val answer = comparison.primary
        // A cropped primary read, a missing second read or more than one page readback leaves the
        // page as it is.
        if (comparison.primaryCropped) return@map answer
        val paddleRead = comparison.paddle ?: return@map answer
        val primaryText = answer.pageReadbacks.singleOrNull()?.text ?: return@map answer
        val paddleText = paddleRead.pageReadbacks.singleOrNull()?.text ?: return@map answer
        if (primaryText.isBlank() || paddleText.isBlank()) return@map answer
        val primaryCounts = rawHandwritingLines(primaryText)
        val paddleCounts = rawHandwritingLines(paddleText)
        // Primary items are reclassified from the raw primary text rather than taken from the
        // answer. The singleOrNull lookups below reject any key that maps to two items.
        val primaryByLine = classifyMedicalDocumentLocalPages(listOf(primaryText)).extraction.items
            .groupBy { handwritingLineKey(it.sourceQuote) }
        val paddleByLine = paddleRead.extraction.items.groupBy { handwritingLineKey(it.sourceQuote) }
        // The index pairs each item with answer.sourcePages, and the item must come from page 0
        // alone.
        val items = answer.extraction.items.mapIndexed { index, entry ->
            val key = handwritingLineKey(entry.sourceQuote)
            val primary = primaryByLine[key]?.singleOrNull()
            val second = paddleByLine[key]?.singleOrNull()
            if (
                entry.uncertaintyReason ==
                HANDWRITING_UNVERIFIED_REASON &&
                answer.sourcePages.getOrNull(index) == setOf(0) &&
                !handwritingUnclearInstruction.containsMatchIn(entry.sourceQuote) &&
                handwritingMedicationFieldsEditable(entry) &&
                primaryCounts[key] == 1 &&
                paddleCounts[key] == 1 &&
                primary != null &&
                second != null &&
                !primary.uncertain &&
                !second.uncertain &&
                primary.category == MedicalDocumentCategory.MEDICATION &&
                second.category == primary.category &&
                handwritingLineKey(entry.text) == handwritingLineKey(primary.text) &&
                handwritingLineKey(primary.text) == handwritingLineKey(second.text) &&
                primary.medicationName.isNotBlank() &&
                primary.medicationName == second.medicationName &&
                primary.medicationName !in repeatedNames &&
                primary.dose.isNotBlank() &&
                handwritingLineKey(primary.dose) == handwritingLineKey(second.dose) &&
                literalHandwritingName(entry.sourceQuote, catalog)
                    ?.let { name ->
                        detectedPrescriptionMedicationNames(name.name).singleOrNull() == primary.medicationName &&
                            handwritingDoseCatalogNotice(entry.sourceQuote, name) == null
                    } == true
            ) {
                // Keeps the entry's text and quote; every other field, uncertainty included, comes
                // from the local classification.
                primary.copy(text = entry.text, sourceQuote = entry.sourceQuote)
            } else {
                entry
            }
        }
        // Only the item list changes, so source pages and flags stay as they were.
        answer.copy(extraction = answer.extraction.copy(items = items))
    }
}
