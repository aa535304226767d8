/*
 * Per-document counts: label, date, pages, recorded lines, lines to review.
 */
package fr.jaldeza.app

data class IntelligenceDocumentStatus(
    val label: String,
    val documentDate: String,
    val pageCount: Int,
    val recordedLines: Int,
    val reviewLines: Int
)
