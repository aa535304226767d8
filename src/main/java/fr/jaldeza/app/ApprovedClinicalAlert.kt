/*
 * Immutable record tying an alert's title, explanation and severity to a rule id and version.
 */
package fr.jaldeza.app

import fr.jaldeza.app.medicalengine.FindingSeverity

data class ApprovedClinicalAlert(
    val id: String,
    val ruleId: String,
    val ruleVersion: String,
    val severity: FindingSeverity,
    val title: String,
    val explanation: String,
)
