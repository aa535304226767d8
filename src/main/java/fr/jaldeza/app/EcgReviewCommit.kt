/*
 * An immutable data class that pairs a document review with its owner, mission, generation and
 * verification flags.
 */
package fr.jaldeza.app

data class EcgReviewCommit(
    val ownerKey: String,
    val mission: String,
    val generation: Long,
    val review: EcgDocumentReview,
    val sourceHashMatches: Boolean,
    val documentChecked: Boolean,
    val transcriptionChecked: Boolean,
)
