/*
 * Links a printed field to its value, source value and quote; qualifier is optional.
 */
package fr.jaldeza.app

data class EcgReviewedValue(
    val field: EcgPrintedField,
    val value: String,
    val sourceValue: String,
    val sourceQuote: String,
    val qualifier: String = ""
)
