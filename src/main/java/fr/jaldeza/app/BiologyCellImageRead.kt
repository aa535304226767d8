/*
 * Records one cell's original text, its variant readings and any confirmed correction.
 */
package fr.jaldeza.app

data class BiologyCellImageRead(
    val original: String,
    val readings: List<String>,
    val corrected: String?,
)
