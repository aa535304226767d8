/*
 * Cross-checks one OCR reading of a biology results table against a second PaddleOCR cell list,
 * correcting only two kinds of cell: history numbers printed far right of the value column with no
 * decimal separator, and value cells whose unit was left unparsed. reconcileBiologyPaddleReadback
 * picks those targets, requires exactly one alternate box on the same photo area, and accepts its
 * text only when any per-cell crop readings agree. Replacements are applied one at a time. Each is
 * kept only if the rebuilt table differs from the previous accepted layout in exactly that row and
 * field; otherwise the cell is reverted.
 */
package fr.jaldeza.app

import kotlin.math.abs

/**
 * Accepts an optional sign, digits in groups of three split by a space, no-break space or narrow
 * no-break space, and an optional decimal part after '.' or ','; "1 234,5" and "1234" both match.
 */
private val historyCellPattern = Regex("""^[+-]?[0-9]+(?:[ \u00A0\u202F][0-9]{3})*(?:[.,][0-9]+)?$""")
private val missingUnitGlyphs = Regex("""^[\p{L}\d\u00B5\u03BC\u00B3\u00B2\u00B9\u2076\u2079 /.^\u00D7%-]{1,24}$""")

/**
 * A fixed analyte name is prefixed so that a bare cell such as "5,2 g/dL" parses like a full
 * result line.
 */
private fun cellResult(text: String): BiologyDocumentResult? =
    parseBiologyDocumentResult("Hémoglobine $text", true)

/**
 * True when a value parsed but no unit did, no other field was filled, and the leftover text (1 to
 * 24 characters, with at least one letter) is made only of unit-like glyphs.
 */
private fun isMissingUnit(result: BiologyDocumentResult): Boolean =
    result.value.isNotBlank() &&
        result.unit.isBlank() &&
        result.reference.isBlank() &&
        result.previousText.isBlank() &&
        result.laboratoryFlag.isBlank() &&
        result.remainingText.any(Char::isLetter) &&
        result.remainingText.matches(missingUnitGlyphs)

// Picks cells worth a second read: history values far right of the value column without a decimal separator,
// and value cells whose unit was not recognised.
private fun paddleBiologyTargets(cells: List<MedicalOcrCell>): List<PaddleBiologyTarget> {
    val leftAnchors = cells.filter { cell ->
        cellResult(cell.text)?.let { it.value.isNotBlank() && (it.unit.isNotBlank() || isMissingUnit(it)) } == true
    }
    // At least three anchors are needed before their median position means anything.
    if (leftAnchors.size < 3) return emptyList()
    // Upper median of the anchors' left edges; with four anchors it takes sorted index 2.
    val valueLeft = leftAnchors.map { it.left }.sorted()[leftAnchors.size / 2]
    // The floor of 8 keeps the height-based tolerances below from shrinking to nearly nothing on
    // tiny boxes.
    val cellHeight = leftAnchors.map { it.height }.sorted()[leftAnchors.size / 2].coerceAtLeast(8)
    return cells.withIndex().mapNotNull { (index, cell) ->
        val text = cell.text.trim()
        // With valueLeft 100 and cellHeight 10, a history cell must start beyond 140; "1234"
        // qualifies there, while "12,34" does not, because it already has a separator.
        if (cell.left > valueLeft + cellHeight * 4 && historyCellPattern.matches(text) && '.' !in text && ',' !in text) {
            PaddleBiologyTarget(index, historical = true)
        } else if (abs(cell.left - valueLeft) <= cellHeight * 2.5 && cellResult(text)?.let(::isMissingUnit) == true) {
            PaddleBiologyTarget(index, historical = false)
        } else {
            null
        }
    }
}

/**
 * Another read is worthwhile only when the table rebuilds from these cells and at least one cell
 * qualifies as a target.
 */
fun needsBiologyPaddleReadback(raw: String, cells: List<MedicalOcrCell>): Boolean =
    reconstructBiologyTable(raw, cells) != null && paddleBiologyTargets(cells).isNotEmpty()

// Both boxes must have comparable sizes and largely cover the same area of the photo.
private fun overlapsSameCell(source: MedicalOcrCell, alternate: MedicalOcrCell): Boolean {
    val sourceWidth = source.right - source.left
    val alternateWidth = alternate.right - alternate.left
    val sourceHeight = source.bottom - source.top
    val alternateHeight = alternate.bottom - alternate.top
    val width = minOf(sourceWidth, alternateWidth)
    val height = minOf(sourceHeight, alternateHeight)
    if (width <= 0 || height <= 0) return false
    // With widths 40 and 110, 110 exceeds 40 × 2.5 = 100, so the boxes are treated as different
    // cells.
    if (maxOf(sourceWidth, alternateWidth) > width * 2.5 || maxOf(sourceHeight, alternateHeight) > height * 2.5) return false
    val intersection = minOf(source.right, alternate.right) - maxOf(source.left, alternate.left)
    val vertical = minOf(source.bottom, alternate.bottom) - maxOf(source.top, alternate.top)
    val centerDistance = abs(source.left + source.right - alternate.left - alternate.right) / 2.0
    // Every tolerance scales with the smaller box's width or height.
    return intersection >= width * 0.72 && vertical >= height * 0.65 &&
        centerDistance <= width * 0.35 && abs(source.y - alternate.y) <= height * 0.4
}

/**
 * "1 234,5" becomes "1234.5", so readings that differ only in spacing or decimal mark compare
 * equal.
 */
private fun numericKey(text: String) =
    text.filterNot { it.isWhitespace() || it == '\u00A0' || it == '\u202F' }.replace(',', '.')

private fun unitKey(text: String) = text.filterNot(Char::isWhitespace)
    .replace('μ', 'µ')
    .replace('³', '3')
    .replace(Regex("^umol/", RegexOption.IGNORE_CASE), "µmol/")

/**
 * Comparison-only form: "µmol/L" becomes "umoll".
 */
private fun unitGlyphs(text: String) = unitKey(text).lowercase().replace('µ', 'u').replace("/", "").replace(".", "")

// Units are compatible when their glyphs differ by at most one substituted or one extra character.
private fun compatibleUnitGlyphs(before: String, after: String): Boolean {
    val left = unitGlyphs(before)
    val right = unitGlyphs(after)
    if (left == right) return true
    val shorter = if (left.length <= right.length) left else right
    val longer = if (left.length > right.length) left else right
    // Units shorter than three glyphs must match exactly, because one edit would change too large
    // a share of them.
    if (shorter.length < 3) return false
    return when (longer.length - shorter.length) {
        // Same length: exactly one position may differ, as in "mmoll" against "umoll".
        0 -> shorter.indices.count { shorter[it] != longer[it] } == 1
        1 -> longer.indices.any { longer.removeRange(it, it + 1) == shorter }
        else -> false
    }
}

/**
 * Returns the readback's unit only when that readback parses as the same value and the same
 * laboratory flag, with a unit and nothing else.
 */
private fun readSameValueUnit(primary: BiologyDocumentResult, readback: String): String? {
    val alternate = cellResult(readback) ?: return null
    return alternate.unit.takeIf {
        it.isNotBlank() && alternate.remainingText.isBlank() && alternate.reference.isBlank() &&
            alternate.previousText.isBlank() && alternate.laboratoryFlag == primary.laboratoryFlag &&
            numericKey(alternate.value) == numericKey(primary.value)
    }
}

private fun readHistoricalSeparator(original: String, readback: String): String? {
    val trimmed = readback.trim()
    val normalized = numericKey(trimmed)
    // The readback must only add a decimal mark: original "1234" with readback "12,34" normalizes
    // to "12.34", whose digits are "1234", so it is accepted.
    return trimmed.takeIf { historyCellPattern.matches(it) && '.' in normalized && normalized.filterNot { item -> item == '.' } == numericKey(original) }
}

private fun replaceFromPaddle(
    cell: MedicalOcrCell,
    alternate: MedicalOcrCell,
    historical: Boolean,
    cropReads: List<String>,
): String? {
    return if (historical) {
        val target = readHistoricalSeparator(cell.text.trim(), alternate.text) ?: return null
        val allowed = setOf(numericKey(cell.text), numericKey(target))
        val crop = cropReads.map(String::trim).filter { historyCellPattern.matches(it) }
        // Crop readings that look numeric may only match the original or the corrected text; with
        // no such crop readings, the Paddle result stands alone.
        if (crop.isNotEmpty() && crop.any { numericKey(it) !in allowed }) null else target
    } else {
        val primary = cellResult(cell.text)?.takeIf(::isMissingUnit) ?: return null
        val imageUnit = readSameValueUnit(primary, alternate.text) ?: return null
        // The leftover text that the primary read could not parse must resemble the unit that
        // Paddle read.
        if (!compatibleUnitGlyphs(primary.remainingText, imageUnit)) return null
        val crop = cropReads.mapNotNull(::cellResult)
        // Any crop reading of a different value, or of a different unit in the next step, vetoes
        // the change.
        if (crop.any { it.value.isNotBlank() && numericKey(it.value) != numericKey(primary.value) }) return null
        val cropUnits = cropReads.mapNotNull { readSameValueUnit(primary, it) }
        if (cropUnits.any { unitKey(it) != unitKey(imageUnit) }) return null
        "${primary.value} ${imageUnit.replace('μ', 'µ')}"
    }
}

private fun unchangedBiologyLayout(
    before: BiologyLayoutPage,
    after: BiologyLayoutPage,
    cell: MedicalOcrCell,
    replacement: String,
    historical: Boolean,
): Boolean {
    // Apart from rows, the page must be identical and keep the same number of rows.
    if (before.copy(rows = after.rows) != after || before.rows.size != after.rows.size) return false
    // Exactly one row may change; zero or several changed rows reject the replacement.
    val (old, new) = before.rows.zip(after.rows).filter { (old, new) -> old != new }.singleOrNull() ?: return false
    if (old.sourceQuote != new.sourceQuote || cell.sourceText !in old.sourceQuote.lineSequence()) return false
    val oldResult = parseBiologyDocumentResult(old.text, true) ?: return false
    val newResult = parseBiologyDocumentResult(new.text, true) ?: return false
    return if (historical) {
        // History entries are separated by ';' and the last entry must be this cell. For example,
        // "12; 1234" must become "12; 12,34", with warnings ignored.
        val expectedHistory = oldResult.previousText.removeSuffix(cell.text.trim()) + replacement
        oldResult.previousText.substringAfterLast(";").trim() == cell.text.trim() &&
            newResult == oldResult.copy(previousText = expectedHistory, warnings = newResult.warnings)
    } else {
        val oldCell = cellResult(cell.text) ?: return false
        val replacementResult = cellResult(replacement) ?: return false
        // The old row had no unit and its leftover text came from this cell. The new row may
        // differ only by gaining the unit and clearing that leftover text.
        oldResult.unit.isBlank() && oldResult.remainingText == oldCell.remainingText &&
            newResult == oldResult.copy(
                unit = replacementResult.unit,
                remainingText = "",
                warnings = newResult.warnings,
            )
    }
}

fun reconcileBiologyPaddleReadback(
    raw: String,
    primary: List<MedicalOcrCell>,
    reread: BiologyImageReread,
    alternate: List<MedicalOcrCell>,
): BiologyImageReread {
    // If the counts do not line up, or the alternate list is empty or holds more than 600 cells,
    // the reread is returned unchanged.
    if (primary.size != reread.cells.size || !alternate.size.let { it in 1..600 }) return reread
    var currentLayout = reconstructBiologyTable(raw, reread.cells) ?: return reread
    val cells = reread.cells.toMutableList()
    val notes = mutableListOf<String>()
    // Targets come from the unmodified reread cells. Indexes stay valid because cells are replaced
    // in place and never added or removed.
    paddleBiologyTargets(reread.cells).forEach { target ->
        val cell = cells[target.index]
        // Cells that the reread already changed from the primary read are left alone.
        if (cell != primary[target.index]) return@forEach
        val matches = alternate.filter { overlapsSameCell(cell, it) }
        if (matches.size != 1) return@forEach
        val alternateCell = matches.single()
        // The match must be one-to-one, so the alternate box may overlap no other primary cell.
        if (primary.count { overlapsSameCell(it, alternateCell) } != 1) return@forEach
        // Observations are looked up by original text, so crop reads are used only when that text
        // occurs once in the primary read.
        val cropReads = if (primary.count { it.text == cell.text } == 1) {
            reread.observations.singleOrNull { it.original == cell.text }?.readings.orEmpty()
        } else {
            emptyList()
        }
        val replacement = replaceFromPaddle(cell, alternateCell, target.historical, cropReads) ?: return@forEach
        cells[target.index] = cell.copy(text = replacement, originalText = cell.sourceText)
        val nextLayout = reconstructBiologyTable(raw, cells)
        // Each accepted layout becomes the baseline, so the next target is checked against a table
        // that already holds the earlier corrections.
        if (nextLayout != null && unchangedBiologyLayout(currentLayout, nextLayout, cell, replacement, target.historical)) {
            currentLayout = nextLayout
            notes += "Cellule relue par PaddleOCR : « ${cell.text} » → « $replacement » sur la même zone de la photo."
        } else {
            cells[target.index] = cell
        }
    }
    // When nothing was accepted, the original reread object is returned as it was.
    return if (notes.isEmpty()) reread else reread.copy(
        cells = cells,
        notes = reread.notes + "PaddleOCR : ${notes.size} cellule(s) corrigée(s)." + notes,
    )
}
