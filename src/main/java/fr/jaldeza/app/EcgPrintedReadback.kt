/*
 * Bundles a review source, its raw text and an EcgPrintedReport.
 */
package fr.jaldeza.app

data class EcgPrintedReadback(
    val source: EcgReviewSource,
    val rawText: String,
    val report: EcgPrintedReport
)
