package fr.jaldeza.app

/**
 * Visible only in this file; pairs candidate event text with its quote.
 */
internal data class EventCandidate(
    val text: String,
    val quote: String
)
