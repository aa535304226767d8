/*
 * Holds a LocalDateTime alongside raw time text, a raw value and a key.
 */
package fr.jaldeza.app

import java.time.LocalDateTime

internal data class IntelligenceTimedValue(val at: LocalDateTime, val rawAt: String, val raw: String, val key: String)
