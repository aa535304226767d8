/*
 * Immutable record of one rule result. createdAt is stamped when the object is built, and
 * featureGroup keeps its documentation default unless the engine copies in the rule's group.
 */
package fr.jaldeza.app.medicalengine

import java.time.Instant

data class ClinicalFinding(
    val id: String,
    val ruleId: String,
    val ruleVersion: String,
    val severity: FindingSeverity,
    val title: String,
    val explanation: String,
    val triggeredBy: List<String>,
    val missingData: List<String> = emptyList(),
    val createdAt: String = Instant.now().toString(),
    val validationStatus: RuleValidationStatus,
    val featureGroup: FeatureGroup = FeatureGroup.DOCUMENTATION_ASSISTANT
)
