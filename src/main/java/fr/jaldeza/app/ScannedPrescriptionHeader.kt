/*
 * Records whether a scanned header is titled, its date (empty by default), and an ambiguity flag.
 */
package fr.jaldeza.app

internal data class ScannedPrescriptionHeader(
    val titled: Boolean,
    val date: String = "",
    val ambiguous: Boolean = false
)
