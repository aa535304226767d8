/*
 * Carries a page's readback text plus optional warnings, liaison notes and awake flag.
 */
package fr.jaldeza.app

data class ScannerPageReadback(
    val text: String,
    val warnings: List<String> = emptyList(),
    val liaisonNote: String = "",
    val liaisonModelNote: String = "",
    val liaisonAwake: Boolean = false,
)
