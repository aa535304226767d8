/*
 * Pairs message text with a source quote, both plain strings.
 */
package fr.jaldeza.app

data class EcgReviewedMessage(
    val text: String,
    val sourceQuote: String
)
