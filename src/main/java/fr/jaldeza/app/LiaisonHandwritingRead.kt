/*
 * Holds two readings of the same handwriting and the name of the model that produced one of them.
 */
package fr.jaldeza.app

internal data class LiaisonHandwritingRead(
    val paddleText: String,
    val modelText: String,
    val modelName: String,
)
