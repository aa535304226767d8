/*
 * Holds one page's recognition results: two texts, an optional layout, evidence, two prescription
 * reads, a liaison note with its flag, and warnings. Every field has a default, so a page can be
 * created with any subset of them.
 */
package fr.jaldeza.app

internal data class OpticalDocumentPage(
    val primaryText: String = "",
    val secondaryText: String = "",
    val layout: BiologyLayoutPage? = null,
    val evidence: SecondaryOcrPageEvidence? = null,
    val warnings: List<String> = emptyList(),
    val primaryPrescription: PrintedPrescriptionPage? = null,
    val secondaryPrescription: PrintedPrescriptionPage? = null,
    val liaisonNote: LiaisonHandwritingRead? = null,
    val liaisonAwake: Boolean = false,
)
