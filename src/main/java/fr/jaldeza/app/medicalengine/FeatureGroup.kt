package fr.jaldeza.app.medicalengine

/** Documentation help and clinical decision support are switched on separately. */
enum class FeatureGroup {
    DOCUMENTATION_ASSISTANT,
    CLINICAL_DECISION_SUPPORT
}
