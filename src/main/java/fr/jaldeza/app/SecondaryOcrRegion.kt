/*
 * Rectangle of four float edges, Java-serializable with a pinned stream version.
 */
package fr.jaldeza.app

import java.io.Serializable

data class SecondaryOcrRegion(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) : Serializable {
    companion object {
        const val serialVersionUID = 1L
    }
}
