/*
 * One input text with its id, origin, speaker and narrative flag.
 */
package fr.jaldeza.app

data class ClinicalAnalysisSource(
    val id: String,
    val origin: String,
    val speaker: String,
    val text: String,
    val isEventNarrative: Boolean = false,
)
