package fr.jaldeza.app

/** What a scan is read for; the whole dossier is the only mode the scanner offers. */
enum class MedicalDocumentImportMode { DOSSIER }

/**
 * Keeps the entries the mode asks for. A dossier scan keeps every rubric, so the extraction comes
 * back whole.
 */
fun targetedMedicalExtraction(
    extraction: MedicalDocumentExtraction,
    mode: MedicalDocumentImportMode,
): MedicalDocumentExtraction = when (mode) {
    MedicalDocumentImportMode.DOSSIER -> extraction
}
