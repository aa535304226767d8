package fr.jaldeza.app

/**
 * One note of the bilan given to a narrative or analysis: the id names the field it comes from,
 * the text is the crew's own words.
 */
data class MissionNarrativeSource(val id: String, val text: String)
