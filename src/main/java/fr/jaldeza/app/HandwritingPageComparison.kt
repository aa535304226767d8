/*
 * Holds a primary batch extraction, an optional paddle extraction and a cropped flag.
 */
package fr.jaldeza.app

data class HandwritingPageComparison(
    val primary: MedicalDocumentBatchExtraction,
    val paddle: MedicalDocumentBatchExtraction? = null,
    val primaryCropped: Boolean = false,
)
