/*
 * Maps each page to its text under one source and owner; biologyForReview defaults to null.
 */
package fr.jaldeza.app

data class FreshAnalysisReading(
    val source: ClinicalAnalysisSource,
    val evidence: Map<FreshAnalysisPage, String>,
    val owner: String,
    val biologyForReview: String? = null,
)
