/*
 * Pairs an alternate review row with an optional secondary OCR region and its links.
 */
package fr.jaldeza.app

internal data class ReviewCandidate(
    val alternate: ReviewRow,
    val box: SecondaryOcrRegion?,
    val links: List<ReviewLink>
)
