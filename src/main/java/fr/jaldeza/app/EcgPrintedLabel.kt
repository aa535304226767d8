/*
 * Matches the label only when no letter, digit or underscore comes before it and no letter or
 * underscore follows, so a value may follow directly.
 */
package fr.jaldeza.app

internal data class EcgPrintedLabel(val field: EcgPrintedField, val pattern: String) {
    val regex = Regex(
        "(?<![\\p{L}\\p{N}_])(?:$pattern)(?![\\p{L}_])",
        ecgPrintedOptions
    )
}
