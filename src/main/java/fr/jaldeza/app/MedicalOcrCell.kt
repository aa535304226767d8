/*
 * Holds a recognised text box with its edges, and derives its vertical centre, a height of at
 * least 1, and its text before any replacement.
 */
package fr.jaldeza.app

import kotlin.math.max

data class MedicalOcrCell(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val originalText: String? = null
) {
    val y: Double
        get() = (top + bottom) / 2.0

    val height: Int
        get() = max(1, bottom - top)

    val sourceText: String
        get() = originalText ?: text
}
