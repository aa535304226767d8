/*
 * Holds a name, an edit count and a list of presentation strings.
 */
package fr.jaldeza.app

data class HandwritingNameHint(
    val name: String,
    val edits: Int,
    val presentations: List<String>,
)
