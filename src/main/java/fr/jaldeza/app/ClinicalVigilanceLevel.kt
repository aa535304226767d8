package fr.jaldeza.app

/** How strongly a value or an alert asks for attention; no level means nothing to flag. */
enum class ClinicalVigilanceLevel {
    RED,
    ORANGE,
}
