/*
 * Holds an analysis summary text and an optional plet value.
 */
package fr.jaldeza.app

data class QualifiedBilanAnalysis(
    val summary: String,
    val plet: String?
)
