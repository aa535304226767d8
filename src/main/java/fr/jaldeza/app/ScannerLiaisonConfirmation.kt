/*
 * A reviewer's answer for one field: the chosen source page and text.
 */
package fr.jaldeza.app

data class ScannerLiaisonConfirmation(
    val page: Int,
    val text: String
)
