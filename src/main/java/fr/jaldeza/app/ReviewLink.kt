/*
 * Pairs a review row with an integer score for that link.
 */
package fr.jaldeza.app

internal data class ReviewLink(
    val primary: ReviewRow,
    val score: Int
)
