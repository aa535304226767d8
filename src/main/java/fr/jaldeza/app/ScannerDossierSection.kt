/*
 * Groups summary lines under a label; "Transmission" marks the narrative section.
 */
package fr.jaldeza.app

data class ScannerDossierSection(
    val label: String,
    val lines: List<ScannerDossierLine>
)
