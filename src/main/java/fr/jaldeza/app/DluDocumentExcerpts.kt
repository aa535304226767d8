/*
 * Builds dossier lines from a batch extraction, keeping only entries whose quote appears verbatim
 * exactly once on a cited page's readback text. It skips entries that are held or uncertain, then
 * walks each entry's source pages and drops any page carrying administrative wording. History-type
 * categories become labelled excerpts, and medication categories become status lines. Identical
 * lines are merged, with their 1-based pages kept in first-seen order.
 */
package fr.jaldeza.app

private val administration = Regex("\\b(?:dossier administratif|attestation de droits|personnes? a contacter|prevenir (?:le jour|la nuit|en cas))\\b")
private val treatmentHeading = Regex("^traitements? (?:arretes?\\b.*|evenementiels?|en cours et a venir)$")

internal fun dluDocumentExcerpts(batch: MedicalDocumentBatchExtraction, held: Set<Int>): List<ScannerDossierLine> {
    // Keyed by the finished line text, so the same line produced by different entries or pages
    // merges into one, keeping insertion order.
    val grouped = linkedMapOf<String, MutableSet<Int>>()
    batch.extraction.items.forEachIndexed { itemIndex, entry ->
        if (itemIndex in held || entry.uncertain) return@forEachIndexed
        val quote = entry.sourceQuote.trim()
        if (quote.isBlank()) return@forEachIndexed
        val category = entry.category
        batch.sourcePages.getOrElse(itemIndex) { emptySet() }.forEach { page ->
            val readback = batch.pageReadbacks.getOrElse(page) { null } ?: return@forEach
            val text = readback.text ?: return@forEach
            // The whole page is rejected if the administrative phrase occurs anywhere in its
            // folded text, not only inside the quote.
            if (administration.containsMatchIn(liaisonFold(text))) return@forEach
            val pageLines = text.lines().map { liaisonFold(it.trim()) }
            val quoteLines = quote.lines().map { liaisonFold(it.trim()) }
            // The quote must appear exactly once as a run of consecutive page lines.
            val matchLine = pageLines.windowed(quoteLines.size).mapIndexedNotNull { index, window -> index.takeIf { window == quoteLines } }.singleOrNull() ?: return@forEach
            val line = when (category) {
                MedicalDocumentCategory.CURRENT_EPISODE, MedicalDocumentCategory.MEDICAL_HISTORY, MedicalDocumentCategory.COMORBIDITY, MedicalDocumentCategory.SURGICAL_HISTORY -> {
                    // Excerpts longer than 420 characters, or whose extracted text differs from
                    // the trimmed quote, are dropped.
                    if (quote.length > 420 || entry.text.trim() != quote) return@forEach
                    "${entry.category.label} (extrait) — $quote"
                }
                MedicalDocumentCategory.MEDICATION, MedicalDocumentCategory.PRESCRIPTION_HISTORY -> {
                    val medication = entry.medicationName.trim()
                    // The quote's first line must yield exactly one detected name, equal to the
                    // entry's medication name.
                    if (medication.isEmpty() || detectedPrescriptionMedicationNames(quote.lineSequence().first()).singleOrNull() != medication) return@forEach
                    // The nearest treatment heading above the match sets the status. Headings are
                    // compared on folded text, so accents are absent, and may be singular.
                    val heading = pageLines.take(matchLine).lastOrNull { treatmentHeading.matches(it) }
                    // A stopped heading wins over the others; without a heading, the category
                    // alone picks the status.
                    val status = when {
                        heading?.contains(" arrete") == true -> "Traitements arrêtés selon le document"
                        heading?.endsWith(" en cours et a venir") == true -> "Traitements en cours ou prévus selon le document"
                        heading?.contains(" evenementiel") == true -> "Traitements événementiels selon le document"
                        category == MedicalDocumentCategory.PRESCRIPTION_HISTORY -> "Prescription hors période actuelle"
                        else -> "Médicament cité (statut à vérifier)"
                    }
                    // A period is kept only when the quote holds exactly one date range.
                    val period = Regex("\\b(\\d{1,2}/\\d{1,2}/\\d{4})\\s*[-–]\\s*(\\d{1,2}/\\d{1,2}/\\d{4})\\b")
                        .findAll(quote).singleOrNull()
                        ?.let { range ->
                            val start = liaisonDate(range.groupValues[1])
                            // The range is discarded if either date fails to parse or if the end
                            // precedes the start.
                            val end = liaisonDate(range.groupValues[2]); if (start == null || end == null || end.isBefore(start)) null else range
                        }
                        ?.let { " du ${it.groupValues[1]} au ${it.groupValues[2]}" }
                        .orEmpty()
                    val condition = if (Regex("\\bsi besoin\\b").containsMatchIn(liaisonFold(quote))) " (si besoin)" else ""
                    "$status — $medication$period$condition"
                }
                else -> return@forEach
            }
            // Page indices are zero-based here, so one is added before storing.
            grouped.getOrPut(line) { linkedSetOf() }.add(page + 1)
        }
    }
    return grouped.map { (text, pages) -> ScannerDossierLine(text, pages) }
}
