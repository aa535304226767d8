/*
 * One intermediate reading, with its recorded time and value both kept as text.
 */
package fr.jaldeza.app

data class IntelligenceVitalPoint(val recordedAt: String, val value: String)
