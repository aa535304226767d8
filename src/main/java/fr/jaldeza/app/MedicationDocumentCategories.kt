package fr.jaldeza.app

/**
 * Categories whose entries are medicines, with name, dose, route and frequency: current
 * treatments and prescriptions outside the current period are read and compared alike.
 */
val medicationDocumentCategories: Set<MedicalDocumentCategory> = setOf(
    MedicalDocumentCategory.MEDICATION,
    MedicalDocumentCategory.PRESCRIPTION_HISTORY,
)
