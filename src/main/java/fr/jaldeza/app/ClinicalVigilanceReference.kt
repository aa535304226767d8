package fr.jaldeza.app

/**
 * Référence sourcée d'une règle de vigilance clinique.
 */
data class ClinicalVigilanceReference(
    val ruleId: String,
    val version: String,
    val sourceLabel: String,
    val sourceUrl: String,
    val checkedOn: String,
)
