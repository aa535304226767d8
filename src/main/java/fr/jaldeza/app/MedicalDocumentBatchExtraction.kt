/*
 * Bundles one document extraction with its per-page scan data, OCR cross-check results, conflict
 * flags and index sets. Only the first two fields have no default.
 */
package fr.jaldeza.app

data class MedicalDocumentBatchExtraction(
    val extraction: MedicalDocumentExtraction,
    val sourcePages: List<Set<Int>>,
    val layoutKeys: List<String> = emptyList(),
    val pageReadbacks: List<ScannerPageReadback> = emptyList(),
    val secondaryReview: List<SecondaryOcrReviewItem> = emptyList(),
    val opticalIdentityConflict: Boolean = false,
    val secondaryEvidenceUnavailable: Boolean = false,
    val confirmedMedicationIndexes: Set<Int> = emptySet(),
    val printedPrescriptionIndexes: Set<Int> = emptySet(),
    val conflictingPatientIdentity: Boolean = false,
    val secondaryPageTexts: List<String> = emptyList()
)
