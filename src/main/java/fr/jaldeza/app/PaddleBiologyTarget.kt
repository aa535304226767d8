/*
 * Pairs an integer index with a flag that marks the target as historical.
 */
package fr.jaldeza.app

internal data class PaddleBiologyTarget(
    val index: Int,
    val historical: Boolean,
)
