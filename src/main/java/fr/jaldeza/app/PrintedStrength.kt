/*
 * Holds a strength as its amount and unit, both kept as strings.
 */
package fr.jaldeza.app

internal data class PrintedStrength(val amount: String, val unit: String)
