/*
 * Turns OCR cells from a laboratory report into labelled result rows, or returns null when the
 * page does not look like a laboratory result table. Median unit-cell position and height give the
 * result column and a length scale, and every later tolerance is a multiple of that scale. Labels
 * to the left are paired with values in that column after a typical vertical shift is removed, and
 * pairing accepts a value only when it clearly beats the runner-up. Reference and prior-result
 * cells to the right are then claimed through the shared used set, and unclaimed cells at or below
 * the table start are returned as leftover text.
 */
package fr.jaldeza.app

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs

/**
 * Reconstructs analysis rows from the OCR cells of a biology laboratory report. Rows are anchored on the centred
 * unit column; printed references and prior results found to its right are attached to the matching row.
 */
internal fun reconstructBiologyTable(
    raw: String,
    input: List<MedicalOcrCell>,
): BiologyLayoutPage? {
    // The page must have 6 to 600 cells, and its accent-folded text must contain one of the
    // laboratory headings.
    if (input.size !in 6..600 || !Regex("laboratoire.{0,45}biolog|hemato[- ]cytologie|numeration globulaire|proteines.{0,25}marqueurs sanguins").containsMatchIn(layoutFold(raw))) return null
    val usable = input.filter { it.text.isNotBlank() && it.right > it.left && it.bottom > it.top }
    val units = usable.filter { unitCell(it.text) }
    if (units.size < 3) return null
    // Centre is the median left edge of the unit cells, and scale is their median height with a
    // floor of 8.
    val centre = middle(units.map { it.left.toDouble() })
    val scale = middle(units.map { it.height.toDouble() }).coerceAtLeast(8.0)
    // With scale 10, three unit cells starting more than 40 units from the centre mean the column
    // is not a single aligned one.
    if (units.count { abs(it.left - centre) > 4 * scale } >= 3) return null
    val numerics = usable.filter { abs(it.left - centre) <= 2.5 * scale && (unitCell(it.text) || isNumericCell(it.text)) }.sortedBy { it.y }
    if (numerics.size < 3) return null
    // Anchors sit more than 4 scale left of the centre, and a neighbour joins an anchor only if it
    // starts after it, ends before the result column and shares its line.
    val plausibleLabels = usable.filter { it.left < centre - 4 * scale }.mapNotNull { anchor ->
        val secondary = usable.filter { secondary -> secondary !== anchor && secondary.left >= anchor.right - 2 && secondary.right < centre - 2 * scale && abs(secondary.y - anchor.y) <= anchor.height * 0.6 }
        val merged = listOf(anchor) + secondary
        val sequence = merged.sortedBy { it.left }.joinToString(" ") { it.text.trim() }
        // Falls back to the anchor alone when the merged label is not recognised.
        val name = biologyDocumentAnalysisLabel(sequence) ?: biologyDocumentAnalysisLabel(anchor.text) ?: return@mapNotNull null
        // The cited cells are the merged ones only when the merged text was itself recognised.
        Triple(name, anchor, if (biologyDocumentAnalysisLabel(sequence) == null) listOf(anchor) else merged)
    }.sortedBy { (_, anchor, _) -> anchor.y }
    if (plausibleLabels.size < 3) return null
    // Each label contributes the signed offset to its nearest value, and the median of these
    // offsets becomes the shift that corrects a consistent baseline gap.
    val pairs = plausibleLabels.mapNotNull { (_, anchor) -> numerics.minByOrNull { abs(it.y - anchor.y) }?.let { it.y - anchor.y } }.filter { abs(it) <= 3 * scale }
    if (pairs.size < 3) return null
    val shift = middle(pairs)
    val used = linkedSetOf<MedicalOcrCell>()
    val pairedNumerics = linkedMapOf<MedicalOcrCell, Triple<String, MedicalOcrCell, List<MedicalOcrCell>>>()
    plausibleLabels.forEach { label ->
        // A value already paired with a label is not reused: it must not be silently attached to a second analysis
        // overlapping its row.
        val ranked = numerics.filter { it !in pairedNumerics }.sortedBy { abs(it.y - label.second.y - shift) }
        val numeric = ranked.firstOrNull() ?: return@forEach
        val primary = abs(numeric.y - label.second.y - shift)
        val secondary = ranked.getOrNull(1)?.let { abs(it.y - label.second.y - shift) } ?: Double.MAX_VALUE
        // With scale 10, a best distance of 3 and a runner-up of 6 pairs, because the gap of 3
        // exceeds 2.2, but a runner-up of 5 leaves the label unpaired; labels above take values
        // first.
        if (primary <= 0.72 * scale && secondary - primary > 0.22 * scale) pairedNumerics[numeric] = label
    }
    // At least three labels, and at least half of them, must be paired.
    if (pairedNumerics.size < 3 || pairedNumerics.size * 2 < plausibleLabels.size) return null

    // Remaining unit cells of the result column join an already paired label, but only when their row is unambiguous.
    numerics.filter { it !in pairedNumerics && unitCell(it.text) }.forEach { candidate ->
        val ranked = plausibleLabels.sortedBy { (_, anchor, _) -> abs(candidate.y - anchor.y - shift) }
        val label = ranked.firstOrNull() ?: return@forEach
        val primary = abs(candidate.y - label.second.y - shift)
        val secondary = ranked.getOrNull(1)?.let { abs(candidate.y - it.second.y - shift) } ?: Double.MAX_VALUE
        // A label already owning a value can gain extra unit cells, each producing its own row,
        // under looser 1.4 and 0.35 scale margins.
        if (primary <= 1.4 * scale && secondary - primary > 0.35 * scale && pairedNumerics.values.contains(label)) pairedNumerics[candidate] = label
    }

    // Reference ranges open with a bracket or parenthesis followed by a comparator or digit.
    val previousRange = usable.filter { it.left > centre + 3 * scale && Regex("^[\\[(]\\s*[<>≤≥0-9]").containsMatchIn(it.text.trim()) }
    val previousNumeric = usable.filter { it.left > centre + 4 * scale && isNumericCell(it.text) }
    // Separate median offsets let right-hand columns printed slightly above or below the value
    // still align.
    val previousRangeOffset = medianVerticalOffset(numerics, scale, previousRange)
    val previousNumericOffset = medianVerticalOffset(numerics, scale, previousNumeric)
    // Date candidates need at least six digits and a slash.
    val previousDates = usable.filter { it.left > centre + 4 * scale && it.text.count(Char::isDigit) >= 6 && it.text.contains('/') }
    val sampleHeader = usable.firstOrNull { layoutFold(it.text).trim().trimEnd(':').trim() in setOf("prelevement", "preleve le", "date du prelevement") }
    // The sample date must lie right of its header, within 1.2 scale vertically, and parse as a
    // date.
    val sampleCell = sampleHeader?.let { header -> usable.filter { it.left > header.right && abs(it.y - header.y) < 1.2 * scale && biologyDocumentDate("Prélèvement : ${it.text}") != null }.minByOrNull { abs(it.y - header.y) } }
    val sampleEvidence = sampleHeader?.takeIf { sampleCell != null }?.let { "${it.text} ${sampleCell!!.text}" }.orEmpty()
    val sampleDate = sampleCell?.let { biologyDocumentDate("Prélèvement : ${it.text}") }.orEmpty()
    val rows = mutableListOf<BiologyLayoutRow>()
    // Going top to bottom, cells claimed by an upper row leave the candidates for lower rows.
    pairedNumerics.entries.sortedBy { it.key.y }.forEach { (value, labelled) ->
        val previousRangeCell = closestCell(value, used, scale, previousRange, previousRangeOffset)
        val previousNumericCell = closestCell(value, used, scale, previousNumeric, previousNumericOffset)
        // The prior date is the nearest date cell above the prior value, within 5 scale
        // horizontally.
        val previousDateCell = previousNumericCell?.let { anchor -> previousDates.filter { it.y < anchor.y && abs(it.left - anchor.left) < 5 * scale }.maxByOrNull { it.y } }
        used += value
        used += labelled.third
        previousRangeCell?.let(used::add)
        previousNumericCell?.let(used::add)
        previousDateCell?.let(used::add)
        // A reconstructed row cites everything which justified it: its label, the value, then any reference or
        // prior result printed in that row.
        val group = labelled.third + listOfNotNull(value, previousRangeCell, previousDateCell, previousNumericCell)
        // The heading is the nearest matching left-column cell above the label.
        val sectionHeading = usable.filter { it.left < centre - 4 * scale && it.top < labelled.second.top && Regex("^(?:temps de cephaline|numeration |hemostase|hemato[- ])").containsMatchIn(layoutFold(it.text)) }.maxByOrNull { it.top }
        val rowGroup = listOfNotNull(sectionHeading) + group
        val priorText = listOfNotNull(previousDateCell?.text, previousNumericCell?.text).joinToString(" ; ")
        // Printed references and prior results are kept in the row sentence itself.
        val row = "${labelled.first} ${value.text}${if (previousRangeCell == null) "" else " Références imprimées : ${previousRangeCell.text}"}${if (previousNumericCell == null) "" else " Antériorité imprimée : $priorText"}"
        rows += BiologyLayoutRow(row, rowGroup.distinct().joinToString("\n") { it.sourceText })
    }
    val rowTop = plausibleLabels.minOf { it.second.top }
    // Leftover cells are ordered by top, then left.
    return BiologyLayoutPage(rows, sampleDate, sampleEvidence, usable.filter { it !in used && it.top >= rowTop }.sortedWith(compareBy({ it.top }, { it.left })).joinToString("\n") { it.sourceText })
}

/**
 * Offsets of 3 scale or more are ignored, and fewer than three usable offsets give 0.
 */
private fun medianVerticalOffset(numerics: List<MedicalOcrCell>, scale: Double, candidates: List<MedicalOcrCell>): Double = numerics.mapNotNull { numeric -> candidates.minByOrNull { abs(it.y - numeric.y) }?.let { it.y - numeric.y }?.takeIf { abs(it) < 3 * scale } }.let { if (it.size >= 3) middle(it) else 0.0 }

private fun closestCell(anchor: MedicalOcrCell, used: Set<MedicalOcrCell>, scale: Double, candidates: List<MedicalOcrCell>, offset: Double): MedicalOcrCell? {
    val ranked = candidates.filter { it !in used }.sortedBy { abs(it.y - anchor.y - offset) }
    val first = ranked.firstOrNull() ?: return null
    val primary = abs(first.y - anchor.y - offset)
    val secondary = ranked.getOrNull(1)?.let { abs(it.y - anchor.y - offset) } ?: Double.MAX_VALUE
    // A match must be within 0.85 scale and beat the next candidate by more than 0.2 scale.
    return first.takeIf { primary <= 0.85 * scale && secondary - primary > 0.2 * scale }
}

/**
 * "4,5 g/dL" and "12 %" qualify, but "12" does not, because its tail is empty.
 */
private fun unitCell(text: String): Boolean {
    val match = layoutNumber.find(text.trim()) ?: return false
    val tail = text.trim().substring(match.range.last + 1).trim()
    return Regex("^(?:[a-zµμ]|%|/\\s*[a-zµμ])", RegexOption.IGNORE_CASE).containsMatchIn(tail)
}
/**
 * The whole trimmed text must be a number, such as "< 0,5" or "1 250,3".
 */
private fun isNumericCell(text: String): Boolean = layoutNumber.matchEntire(text.trim()) != null
/**
 * "Prélèvement" folds to "prelevement".
 */
private fun layoutFold(text: String): String = Normalizer.normalize(text.lowercase(Locale.FRANCE), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
/**
 * Returns the upper median and needs a non-empty list; callers check sizes first.
 */
private fun middle(values: List<Double>): Double = values.sorted().let { it[it.size / 2] }
/**
 * Allows an optional comparator and sign, thousands grouped by normal, no-break or narrow no-break
 * spaces, and a comma or point decimal.
 */
private val layoutNumber = Regex("^[<>≤≥]?\\s*[+-]?[0-9]+(?:[ \\u00a0\\u202f][0-9]{3})*(?:[.,][0-9]+)?")
