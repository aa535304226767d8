package fr.jaldeza.app

/**
 * Data class gives value equality over index and historical.
 */
private data class PaddleBiologyTarget(
    val index: Int,
    val historical: Boolean,
)
