package fr.jaldeza.app

/**
 * Classifies a SummaryCheck, whose key names the section concerned.
 */
enum class SummaryCheckKind {
    /** Deux éléments du résumé se contredisent. */
    INCONSISTENCY,
    /** Une information attendue est absente du résumé. */
    MISSING_INFORMATION,
    /** Remarque rattachée au résumé. */
    NOTE
}
