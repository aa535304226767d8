/*
 * Pairs one result row's text with the source quote it came from.
 */
package fr.jaldeza.app

data class BiologyLayoutRow(
    val text: String,
    val sourceQuote: String,
)
