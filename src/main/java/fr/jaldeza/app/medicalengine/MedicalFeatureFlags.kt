package fr.jaldeza.app.medicalengine

/**
 * Only the documentation assistant is on by default: clinical decision support and shadow runs
 * of draft rules must be asked for.
 */
data class MedicalFeatureFlags(
    val documentationAssistant: Boolean = true,
    val clinicalDecisionSupport: Boolean = false,
    val shadowClinicalRules: Boolean = false
)
