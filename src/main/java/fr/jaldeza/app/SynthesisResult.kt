package fr.jaldeza.app

/**
 * Outcome of appending synthesis lines into a dossier text section.
 */
enum class SynthesisResult {
    ADDED,
    NO_CHANGE,
    UNRECOGNIZED,
    DOSSIER_CHANGED,
    SAVE_FAILED,
}
