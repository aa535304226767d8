package fr.jaldeza.app

/** Résultat d'une sélection de documents médicaux confirmée. */
internal data class ConfirmedMedicalDocumentSelection(
    val items: List<MedicalDocumentEntry>,
    val pending: List<MedicalDocumentPendingEntry>,
    val sourcePages: List<Set<Int>>,
    val resolvedSupplemental: List<MedicalDocumentPendingEntry> = emptyList(),
    val sourceOnlyConfirmed: Boolean = false,
)
