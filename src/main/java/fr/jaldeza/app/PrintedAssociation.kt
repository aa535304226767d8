package fr.jaldeza.app

/**
 * Pairs the first and second strings with one brand.
 */
private data class PrintedAssociation(
    val first: String,
    val second: String,
    val brand: String,
)
