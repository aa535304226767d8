/*
 * One pain reading: its parsed time, original timestamp text, the value as entered and its
 * normalized score.
 */
package fr.jaldeza.app

import java.time.LocalDateTime

internal data class PainReading(
    val at: LocalDateTime,
    val timestamp: String,
    val entered: String,
    val score: String
)
