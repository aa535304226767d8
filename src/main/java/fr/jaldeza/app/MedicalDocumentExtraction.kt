package fr.jaldeza.app

/**
 * What one analysis read from a document: its type, the patient and date printed on it, the
 * entries sorted into rubrics and the notices to show before anything is saved. analysisMethod
 * names the reading (local OCR, second reading…) and is kept with the saved record.
 */
data class MedicalDocumentExtraction(
    val documentType: String,
    val patientLabel: String,
    val documentDate: String,
    val items: List<MedicalDocumentEntry>,
    val warnings: List<String>,
    val analysisMethod: String = "",
)
