/*
 * Holds a lead's name, sample count and voltage range in millivolts.
 */
package fr.jaldeza.app

data class AcquiredEcgLead(val name: String, val samples: Int, val minMv: Double, val maxMv: Double)
