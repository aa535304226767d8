package fr.jaldeza.app

internal data class DoseSource(
    val record: MedicalDocumentRecord,
    val entry: MedicalDocumentEntry,
    val product: DoseProduct,
    val amount: String,
    val pages: List<Int>
) {
    /** Two sources share a photograph when they come from the same file, or when
     * one of their cited pages has the same photo path or page hash. */
    fun sharesPhotograph(other: DoseSource): Boolean =
        record.sourceSha256 == other.record.sourceSha256 ||
            pageKeys().intersect(other.pageKeys()).isNotEmpty()

    /**
     * Pages index the photo list, with index 0 being sourcePhoto. Blank paths and hashes are left
     * out so they never count as shared.
     */
    private fun pageKeys(): Set<String> {
        val photos = listOf(record.sourcePhoto) + record.additionalSourcePhotos.orEmpty()
        return pages.flatMapTo(mutableSetOf()) { page ->
            listOfNotNull(
                photos[page].path.takeIf { it.isNotBlank() },
                record.sourcePageHashes?.getOrNull(page)?.takeIf { it.isNotBlank() }
            )
        }
    }

    fun citation(): String {
        val documentDate = record.documentDate.takeUnless { it.isNullOrBlank() } ?: "date du document non renseignée"
        // The entry date is omitted when it is empty or repeats the document date.
        val entryDate = entry.date.trim().takeIf { it.isNotEmpty() && it != record.documentDate }.orEmpty()
        return listOfNotNull(
            documentDate,
            entryDate.takeIf { it.isNotEmpty() },
            "p. ${pages.joinToString(", ") { (it + 1).toString() }}",
            "« ${entry.sourceQuote.trim()} »"
        ).joinToString(" · ")
    }
}
