/*
 * Pairs a primary and an alternate check row with an integer score.
 */
package fr.jaldeza.app

internal data class PrintedRowPair(val primary: PrintedCheckRow, val alternate: PrintedCheckRow, val score: Int)
