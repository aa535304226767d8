package fr.jaldeza.app.medicalengine

/**
 * dependsOn names the observation codes the rule reads; evaluate returns null when the rule does
 * not fire.
 */
data class RuleDefinition(
    val id: String,
    val ruleVersion: String,
    val group: FeatureGroup,
    val validationStatus: RuleValidationStatus,
    val dependsOn: Set<String>,
    val evaluate: (ClinicalCase) -> ClinicalFinding?
)
