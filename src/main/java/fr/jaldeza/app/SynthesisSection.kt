package fr.jaldeza.app

/**
 * Text sections a synthesized clinical line may target.
 */
enum class SynthesisSection {
    EVENT, USUAL_TREATMENT, TEMPORARY_TREATMENT, TREATMENT, PATHOLOGY, HISTORY, SURGERY, ALLERGY,
}
