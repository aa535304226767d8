package fr.jaldeza.app

/**
 * Synthesis lines grouped by the [SynthesisSection] they target.
 */
data class SynthesisDispatch(val entries: Map<SynthesisSection, List<String>>) {
    /**
     * A section with no entry yields an empty list, never null.
     */
    fun lines(section: SynthesisSection) = entries[section] ?: emptyList()
}
