/*
 * Holds one revision as four read-only strings: kind, text, at and sourceHash.
 */
package fr.jaldeza.app

data class MissionReportRevision(
    val kind: String,
    val text: String,
    val at: String,
    val sourceHash: String
)
