/*
 * One review row, identified by its section and key, whose detail defaults to the message.
 */
package fr.jaldeza.app

internal data class AutomaticReviewFinding(
    val section: ReviewSection,
    val key: String,
    val message: String,
    val detail: String = message
)
