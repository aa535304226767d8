/*
 * Lists the review report sections in a fixed order, each with a French heading. The first five
 * also carry a shorter overview label, and the rest leave it null.
 */
package fr.jaldeza.app

internal enum class ReviewSection(
    val heading: String,
    val overviewLabel: String? = null
) {
    CLINICAL("Alertes issues de règles cliniques approuvées", "Alertes cliniques"),
    INCONSISTENCY("Incohérences à vérifier", "Incohérences"),
    LABORATORY("Biologie — écarts aux références imprimées", "Biologie"),
    SURVEILLANCE("Surveillance — variations entre relevés", "Surveillance"),
    PRESCRIPTION("Prescriptions à comparer", "Prescriptions"),
    MISSING_INFORMATION("Informations manquantes ou inexploitables"),
    DOCUMENT_REVIEW("Documents à relire"),
    NOTE("Remarques sur la synthèse")
}
