/*
 * Merges new medical mentions into stored text without repeating existing ones. Lines are compared
 * after dropping a leading bullet, collapsing whitespace and ignoring case. The single-entry
 * append underlies both the list merge and the per-heading merge, and the per-heading merge adds
 * unseen entries as a new heading block at the end.
 */
package fr.jaldeza.app

/**
 * Example: "  • Paracétamol   500 MG" gives "paracétamol 500 mg".
 */
private fun documentEntryKey(text: String) = text.lineSequence()
    .map { it.trim().removePrefix("•").trim().replace(Regex("\\s+"), " ").lowercase() }
    .joinToString("\n").trim()

/** Indique si la mention proposée figure déjà, ligne pour ligne, dans le texte existant. */
internal fun compareDocumentEntryText(existing: String, proposed: String): DocumentComparison {
    if (existing.isBlank()) return DocumentComparison.EMPTY
    val candidate = documentEntryKey(proposed)
    // Wrapping both sides in newlines limits matches to whole lines, so "500 mg" is not found
    // inside "paracétamol 500 mg"; a multi-line proposal must match consecutive lines.
    return if (
        candidate.isNotBlank() &&
        "\n${documentEntryKey(existing)}\n".contains("\n$candidate\n")
    ) DocumentComparison.ALREADY_PRESENT else DocumentComparison.COMPARE
}

/** Ajoute une mention sans dupliquer une mention déjà présente. */
fun appendDocumentEntryText(existing: String, text: String): String {
    val entry = text.trim()
    if (entry.isBlank() || compareDocumentEntryText(existing, entry) == DocumentComparison.ALREADY_PRESENT) return existing
    return if (existing.isBlank()) entry else "${existing.trimEnd()}\n$entry"
}

fun mergeDocumentEntries(existing: String, entries: List<String>): String {
    var merged = existing
    // The comparison ignores the bullet added here, so an entry matches an existing line with or
    // without one.
    entries.forEach { entry -> if (entry.isNotBlank()) merged = appendDocumentEntryText(merged, "• ${entry.trim()}") }
    return merged
}

/** Ajoute par rubrique les nouvelles mentions, sans jamais remplacer les entrées déjà présentes. */
fun mergeDocumentHistory(existing: String, entries: Map<String, List<String>>, headings: List<String>): String {
    require(headings.isNotEmpty())
    var merged = existing
    headings.forEach { heading ->
        val legacyHeading = headings.first()
        val sectionLines = mutableListOf<String>()
        val reference = merged
        var currentHeading = legacyHeading
        // Lines before any heading count as the first heading, and a line equal to a heading
        // switches section. A "heading : text" line is an entry of that heading and leaves the
        // current section unchanged.
        reference.lines().forEach { line ->
            val trimmedLine = line.trim()
            val matchedHeading = headings.firstOrNull { trimmedLine == it }
            val prefixedHeading = headings.firstOrNull { trimmedLine.startsWith("$it : ") }
            when {
                matchedHeading != null -> currentHeading = matchedHeading
                prefixedHeading != null -> if (prefixedHeading == heading) {
                    sectionLines += trimmedLine.removePrefix("$prefixedHeading : ")
                }
                currentHeading == heading -> sectionLines += line
            }
        }
        var section = sectionLines.joinToString("\n")
        val reviewed = entries[heading].orEmpty().filter {
            // Checking against the growing section also drops repeats within the same list:
            // existing "Allergies\n• Latex" with new ["latex", "Iode"] keeps only "Iode".
            val added = it.isNotBlank() && compareDocumentEntryText(section, it) != DocumentComparison.ALREADY_PRESENT
            if (added) section = appendDocumentEntryText(section, it)
            added
        }
        if (reviewed.isNotEmpty()) {
            val updatedSection = "$heading\n${reviewed.joinToString("\n") { "• ${it.trim()}" }}"
            merged = merged.let { source -> if (source.isBlank()) updatedSection else "${source.trimEnd()}\n\n$updatedSection" }
        }
    }
    return merged
}
