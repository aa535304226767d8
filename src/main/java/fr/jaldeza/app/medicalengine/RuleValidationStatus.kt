package fr.jaldeza.app.medicalengine

/** Only APPROVED rules may reach the crew; DRAFT rules run in shadow mode at most. */
enum class RuleValidationStatus {
    DRAFT,
    APPROVED
}
