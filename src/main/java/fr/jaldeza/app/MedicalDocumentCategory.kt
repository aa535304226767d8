/*
 * Fixed set of medical document categories, each pairing a lowercase snake_case wire code with a
 * French display label.
 */
package fr.jaldeza.app

/**
 * MedicalDocumentEntry stores one of these as its category and checks it against
 * medicationDocumentCategories when building dossier text.
 */
enum class MedicalDocumentCategory(
    val wire: String,
    val label: String
) {
    MEDICAL_HISTORY("medical_history", "Antécédents médicaux"),
    SURGICAL_HISTORY("surgical_history", "Antécédents chirurgicaux"),
    FAMILY_HISTORY("family_history", "Antécédents familiaux"),
    COMORBIDITY("comorbidity", "Comorbidités"),
    ALLERGY("allergy", "Allergies"),
    MEDICATION("medication", "Traitements / médicaments"),
    MEDICAL_DEVICE("medical_device", "Matériel médical / diabète"),
    PRESCRIPTION_HISTORY("prescription_history", "Prescriptions hors période actuelle"),
    LIFESTYLE("lifestyle", "Mode de vie"),
    BIOLOGY("biology", "Bilans biologiques"),
    CURRENT_EPISODE("current_episode", "Épisode actuel / courrier médical"),
    OTHER("other", "Autres informations");
}
