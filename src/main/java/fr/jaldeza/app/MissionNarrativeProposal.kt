/*
 * Pairs accepted narrative text with the set of source note identifiers it cites.
 */
package fr.jaldeza.app

internal data class MissionNarrativeProposal(
    val text: String,
    val sources: Set<String>,
)
