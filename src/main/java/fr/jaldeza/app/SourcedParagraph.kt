/*
 * Accumulates sentences together with the pages that support them, then merges them into one
 * ScannerDossierLine, or null when nothing was added.
 */
package fr.jaldeza.app

internal class SourcedParagraph {
    private val sentences = mutableListOf<String>()
    /**
     * Duplicate pages collapse here, keeping first-seen order.
     */
    private val pages = linkedSetOf<Int>()
    fun add(text: String, source: Collection<Int> = emptyList()) {
        sentences.add(text)
        pages.addAll(source)
    }
    fun addIf(source: List<Evidence>, pattern: String, sentence: String) {
        val hit = find(source, pattern)
        if (hit != null) add(sentence, listOf(hit.first.page))
    }
    fun line(): ScannerDossierLine? =
        sentences.takeIf { it.isNotEmpty() }?.let { ScannerDossierLine(it.joinToString(" "), pages.toSet()) }
}
