/*
 * Holds an evidence source's id, its original string, and its reviewed flag.
 */
package fr.jaldeza.app

data class ReviewedEvidenceSource(
    val id: Long,
    val original: String,
    val reviewed: Boolean
)
