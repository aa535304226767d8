/*
 * Three possible outcomes of a document comparison.
 */
package fr.jaldeza.app

internal enum class DocumentComparison { EMPTY, ALREADY_PRESENT, COMPARE }
