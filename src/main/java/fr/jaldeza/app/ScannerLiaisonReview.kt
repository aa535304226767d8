/*
 * A pending review: its field, candidate pages and an optional suggested value.
 */
package fr.jaldeza.app

data class ScannerLiaisonReview(
    val field: ScannerLiaisonField,
    val pages: Set<Int>,
    val suggestion: String = ""
)
