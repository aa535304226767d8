/*
 * Holds page text plus a normalized copy computed once, at construction.
 */
package fr.jaldeza.app

internal data class Evidence(val page: Int, val text: String) {
    val normalized: String = compact(liaisonFold(text))
}
