/*
 * Holds one pathology's id, display and report titles, source URL and questions.
 */
package fr.jaldeza.app

data class FocusedPathology(
    val id: String,
    val title: String,
    val reportTitle: String,
    val sourceUrl: String,
    val questions: List<FocusedPathologyQuestion>,
)
