/*
 * Records a quote taken from a source text at an offset, with the source id and evidence kind.
 */
package fr.jaldeza.app

data class GroundedEvidence(
    val sourceId: Long,
    val kind: EvidenceKind,
    val originalSource: String,
    val exactQuote: String,
    val offset: Int,
) {
    /**
     * True only when the quote lies wholly inside the source from offset and matches it
     * case-sensitively; for example, offset 5 with a 4-character quote needs a source of at least
     * 9 characters.
     */
    fun isVerbatim(): Boolean =
        offset >= 0 &&
            offset + exactQuote.length <= originalSource.length &&
            originalSource.regionMatches(offset, exactQuote, 0, exactQuote.length)
}
