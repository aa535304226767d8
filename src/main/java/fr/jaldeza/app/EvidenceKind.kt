/*
 * Lists six evidence categories: three vital measures, pain negation, two history kinds.
 */
package fr.jaldeza.app

enum class EvidenceKind {
    HEART_RATE,
    RESPIRATORY_RATE,
    OXYGEN_SATURATION,
    PAIN_NEGATION,
    THIRD_PARTY_HISTORY,
    HISTORICAL_PRESCRIPTION,
}
