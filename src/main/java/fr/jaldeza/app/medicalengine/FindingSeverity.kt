package fr.jaldeza.app.medicalengine

/** Declared in rising order: readers sort with sortedByDescending to put MAJOR first. */
enum class FindingSeverity {
    VIGILANCE,
    CLINICAL_ALERT,
    MAJOR
}
