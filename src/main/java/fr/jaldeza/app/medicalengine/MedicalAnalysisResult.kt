package fr.jaldeza.app.medicalengine

/**
 * shadowFindings holds only the ids of draft rules that fired; they are never shown as findings.
 */
data class MedicalAnalysisResult(
    val engineVersion: String,
    val knowledgeBaseVersion: String,
    val generatedAt: String,
    val findings: List<ClinicalFinding>,
    val shadowFindings: List<String> = emptyList(),
    val fullyProcessed: Boolean,
    val processingError: String? = null
) {
    /** A result whose run failed carries no findings and must not be read as "nothing found". */
    val available: Boolean get() = fullyProcessed && processingError == null
}
