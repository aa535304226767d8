package fr.jaldeza.app

/**
 * Holds one review row together with an integer score.
 */
private data class ReviewLink(
    val primary: ReviewRow,
    val score: Int
)
