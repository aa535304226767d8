/*
 * Turns raw handwriting text into a batch extraction in which every line is flagged for checking
 * against the photo, and checks CPU features. The readback first goes through the shared local
 * classifier. If that finds nothing, it falls back to one OTHER entry per line. Detail fields are
 * cleared and a verification reason added. Per-item lists are rebuilt to match the new item count.
 */
package fr.jaldeza.app

internal const val HANDWRITING_UNSELECTED_WARNING = "Aucune ligne manuscrite n’est présélectionnée. La lecture peut se tromper, y compris sur les dosages."

internal const val HANDWRITING_UNVERIFIED_REASON = "Lecture manuscrite incertaine : comparer chaque nom, nombre et unité avec la photo avant de sélectionner cette ligne."

internal fun supportsFastHandwritingCpu(cpuInfo: String): Boolean {
    val requiredFeatures = setOf("fphp", "asimdhp", "asimddp")
    val featureLines = cpuInfo.lineSequence()
        .filter { it.trimStart().startsWith("Features", ignoreCase = true) }
        .map { line -> line.substringAfter(':').trim().split(Regex("\\s+")).toSet() }
        .toList()
    // Empty cpuInfo gives false; with several Features lines, one lacking any flag gives false,
    // e.g. "fp asimd fphp" alone fails.
    return featureLines.isNotEmpty() && featureLines.all { features -> features.containsAll(requiredFeatures) }
}

internal fun classifyHandwritingReadback(text: String): MedicalDocumentBatchExtraction {
    // The length limit applies to the raw text, before carriage returns are removed.
    require(text.isNotBlank() && text.length <= 20000) { "Lecture manuscrite vide ou trop longue : vérifier la photo." }
    val cleaned = text.replace("\r", "").trim()
    val baseExtraction = classifyMedicalDocumentLocalPages(listOf(cleaned))
    val fallbackItems = if (baseExtraction.extraction.items.isNotEmpty()) {
        baseExtraction.extraction.items
    } else {
        // Each non-blank line, at most 120, becomes its own entry.
        cleaned.lines()
            .filter { it.isNotBlank() }
            .take(120)
            .map {
                MedicalDocumentEntry(
                    category = MedicalDocumentCategory.OTHER,
                    medicationName = it,
                    text = it,
                    sourceQuote = it,
                )
            }
    }
    val handwrittenItems = fallbackItems.map {
        // The fixed reason comes first; a blank existing reason is dropped and distinct stops it
        // appearing twice.
        val uncertaintyReason = listOf(
            HANDWRITING_UNVERIFIED_REASON,
            it.uncertaintyReason,
        ).filter(String::isNotBlank).distinct().joinToString(" ")
        // Keeps the first four fields, clears the five detail fields and marks the line as uncertain.
        val (category, entryText, sourceQuote, date) = it
        // Arguments are positional, so they follow the entry constructor's parameter order.
        it.copy(
            category,
            entryText,
            sourceQuote,
            date,
            "",
            "",
            "",
            "",
            "",
            true,
            uncertaintyReason,
        )
    }
    val extraction = baseExtraction.extraction.copy(
        documentType = "Lecture manuscrite locale - à vérifier",
        items = handwrittenItems,
        warnings = baseExtraction.extraction.warnings + HANDWRITING_UNSELECTED_WARNING,
    )
    // Every item maps to page 0 with an empty layout key, keeping both lists as long as items.
    return baseExtraction.copy(
        extraction = extraction,
        sourcePages = handwrittenItems.map { setOf(0) },
        layoutKeys = handwrittenItems.map { "" },
        pageReadbacks = listOf(ScannerPageReadback(cleaned)),
    )
}
