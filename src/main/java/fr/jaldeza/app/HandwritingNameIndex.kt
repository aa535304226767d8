/*
 * Wraps a map from strings to a string paired with a string list.
 */
package fr.jaldeza.app

data class HandwritingNameIndex(val names: Map<String, Pair<String, List<String>>>)
