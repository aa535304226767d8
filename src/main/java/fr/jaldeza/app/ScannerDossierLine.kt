/*
 * Pairs one summary line's text with the 1-based page numbers it cites.
 */
package fr.jaldeza.app

data class ScannerDossierLine(
    val text: String,
    val pages: Set<Int>
)
