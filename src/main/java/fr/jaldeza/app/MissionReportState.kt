/*
 * Holds a report's text, sourceHash and updatedAt strings, plus validatedAt and a
 * MissionReportRevision list that stay empty unless given.
 */
package fr.jaldeza.app

data class MissionReportState(
    val text: String,
    val sourceHash: String,
    val updatedAt: String,
    val validatedAt: String = "",
    val revisions: List<MissionReportRevision> = emptyList()
)
