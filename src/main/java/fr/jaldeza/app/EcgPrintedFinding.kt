/*
 * Holds one printed ECG value with the text it was read from and an optional qualifier, which is
 * empty by default.
 */
package fr.jaldeza.app

data class EcgPrintedFinding(
    val field: EcgPrintedField,
    val value: String,
    val sourceQuote: String,
    val qualifier: String = ""
)
