/*
 * Immutable value holding proposed summary text, its source event, fingerprint and warnings.
 */
package fr.jaldeza.app

data class EventSummaryProposal(val text: String, val rawEvent: String, val inputFingerprint: String, val warnings: List<String>, val includeLetters: Boolean = false)
