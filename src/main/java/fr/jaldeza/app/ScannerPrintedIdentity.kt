/*
 * Pairs a label with a conflict flag; equality compares both fields.
 */
package fr.jaldeza.app

data class ScannerPrintedIdentity(
    val label: String,
    val conflict: Boolean,
)
