/*
 * Immutable snapshot of a reviewed ECG source, its values, messages and review time.
 */
package fr.jaldeza.app

data class EcgDocumentReview(
    val source: EcgReviewSource,
    val sourceText: String,
    val values: List<EcgReviewedValue>,
    val messages: List<EcgReviewedMessage>,
    val reviewedAt: String,
    val version: Int = 1,
)
