/*
 * Indexes non-blank OCR cells by the review key of their text, so a document entry's source quote
 * can be traced to a page box.
 */
package fr.jaldeza.app

internal class PhotoQuoteIndex(cells: List<MedicalOcrCell>) {
    /**
     * Exact duplicate cells are dropped first, so only distinct boxes with the same key count as a
     * repeat.
     */
    private val boxes = cells.filter { it.text.isNotBlank() }.distinct().groupBy { reviewKey(it.text) }

    fun hasRepeatedQuote(item: MedicalDocumentEntry): Boolean =
        boxes[reviewKey(item.sourceQuote)].orEmpty().distinct().size > 1

    fun region(item: MedicalDocumentEntry, page: SecondaryOcrPageEvidence): SecondaryOcrRegion? {
        if (page.width <= 0 || page.height <= 0 || page.rotationDegrees !in setOf(0, 90, 270)) return null
        // Only a single matching cell, lying fully within the page, gives a region.
        val cell = boxes[reviewKey(item.sourceQuote)]?.singleOrNull()
            ?.takeIf { it.left in 0..<it.right && it.right <= page.width && it.top in 0..<it.bottom && it.bottom <= page.height }
            ?: return null
        // Coordinates become page fractions: left 100 on a width of 1000 gives 0.1.
        return SecondaryOcrRegion(
            cell.left.toFloat() / page.width,
            cell.top.toFloat() / page.height,
            cell.right.toFloat() / page.width,
            cell.bottom.toFloat() / page.height,
        )
    }
}
