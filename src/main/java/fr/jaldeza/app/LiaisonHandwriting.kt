/*
 * Finds the part of a page that holds handwriting, using OCR word cells. Cells near the edges or
 * too narrow are dropped, and the median word height sets the scale. Unusually tall words are
 * grouped into vertical blocks. The block with the most words, with ties broken by total width, is
 * padded into a box, which is returned only if it is wide and not too tall.
 */
package fr.jaldeza.app

internal fun findLiaisonHandwritingBounds(
    width: Int,
    height: Int,
    cells: List<MedicalOcrCell>,
): HandwritingPaperBox? {
    val candidates = cells.filter {
        it.left > width * 0.06 && it.right < width * 0.95 &&
            it.y > height * 0.12 && it.y < height * 0.94
            && it.right - it.left > width * 0.055
    }
    if (candidates.size < 12) return null
    val sizes = candidates.map { it.height }.sorted()
    // Averaging the two middle sizes gives the median for even counts and the middle value for odd
    // counts.
    val medianHeight = (sizes[sizes.size / 2] + sizes[(sizes.size - 1) / 2]) / 2.0

    // Group unusually tall words into lines, top to bottom.
    val tall = candidates.filter { it.height > medianHeight * 1.35 }.sortedBy { it.top }
    val lines = mutableListOf<MutableList<MedicalOcrCell>>()
    tall.forEach { word ->
        val current = lines.lastOrNull()
        // A word starts a new block when its top lies more than 0.85 median heights below the
        // lowest bottom of the current block.
        if (current == null || word.top > current.maxOf { it.bottom } + medianHeight * 0.85) {
            lines += mutableListOf(word)
        } else current += word
    }
    val band = lines
        .filter { it.size >= 3 && it.maxOf { cell -> cell.bottom } - it.first().top > medianHeight * 3.2 }
        .maxWithOrNull(
            compareBy<List<MedicalOcrCell>>({ it.size }, { line -> line.sumOf { cell -> cell.right - cell.left } }),
        ) ?: return null

    val marginX = medianHeight * 1.5
    val left = (band.minOf { it.left } - marginX).toInt().coerceAtLeast(0)
    val top = (band.first().top - medianHeight * 0.75).toInt().coerceAtLeast(0)
    val right = (band.maxOf { it.right } + marginX).toInt().coerceAtMost(width)
    val bottom = (band.maxOf { it.bottom } + medianHeight * 1.1).toInt().coerceAtMost(height)
    // For example, a band 200 pixels tall on a 1000-pixel page passes the height limit but must be
    // at least 400 pixels wide.
    return if (!(bottom - top > height * 0.45) && right - left >= (bottom - top) * 2) {
        HandwritingPaperBox(left, top, right, bottom)
    } else null
}
