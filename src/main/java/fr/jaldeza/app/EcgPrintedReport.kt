package fr.jaldeza.app

/**
 * Holds findings alongside two separate string lists: messages and warnings.
 */
data class EcgPrintedReport(
    val findings: List<EcgPrintedFinding>,
    val messages: List<String>,
    val warnings: List<String>
)
