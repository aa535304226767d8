package fr.jaldeza.app

/**
 * Point de vérification rattaché au résumé. [key] désigne la section concernée.
 */
data class SummaryCheck(val key: String, val kind: SummaryCheckKind, val message: String)
