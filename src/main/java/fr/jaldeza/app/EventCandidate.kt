package fr.jaldeza.app

/**
 * Pairs candidate event text with its quote.
 */
internal data class EventCandidate(
    val text: String,
    val quote: String
)
