/*
 * Holds one episode mention: its theme, source and quoted text.
 */
package fr.jaldeza.app

data class IntelligenceEpisodeMention(
    val theme: String,
    val source: String,
    val quote: String
)
