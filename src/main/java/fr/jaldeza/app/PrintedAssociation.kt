/*
 * Groups three strings, first, second and brand, into one value.
 */
package fr.jaldeza.app

internal data class PrintedAssociation(
    val first: String,
    val second: String,
    val brand: String,
)
