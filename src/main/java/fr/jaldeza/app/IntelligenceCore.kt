/*
 * Builds a review of a record's medical documents: per-document counts of recorded versus pending
 * lines, out-of-range biology findings and medication dose mismatches between documents. It also
 * bundles in anamnesis checks, episode mentions, vital-sign comparisons and medication purposes.
 * recordedEntry is the single gate that decides which document lines count as recorded.
 * buildIntelligenceReview assembles the review, and intelligenceSummaryReviewWarnings turns it
 * into French warning strings.
 */
package fr.jaldeza.app

import java.util.Locale

// A line counts as recorded only once its document is confirmed and the line is certain, filled in and quoted.
private fun recordedEntry(
    record: MedicalDocumentRecord,
    entry: MedicalDocumentEntry
) = record.confirmedAt.isNotBlank() &&
    !entry.uncertain &&
    entry.text.isNotBlank() &&
    entry.sourceQuote.isNotBlank()

// Reports medications whose recorded dose differs between at least two documents.
private fun documentaryDoseDifferences(records: List<MedicalDocumentRecord>): List<String> {
    // Entries without a document id are dropped, since ids are what the two-document test below
    // counts; the date falls back from the entry to the document, then to a placeholder.
    val doses = records.flatMap { record ->
        record.items
            .filter {
                recordedEntry(record, it) &&
                    it.category == MedicalDocumentCategory.MEDICATION &&
                    it.medicationName.isNotBlank() &&
                    it.dose.isNotBlank() &&
                    record.id.isNotBlank()
            }
            .map {
                DocumentaryDose(
                    documentId = record.id,
                    name = it.medicationName.trim(),
                    dose = it.dose.trim(),
                    date = it.date.ifBlank { record.documentDate }
                        .ifBlank { "date non renseignée" }
                )
            }
    }
    // Names group case-insensitively, and doses compare exactly after trimming, so "5 mg" and
    // "5mg" differ; a group is reported only with two or more document ids and two or more doses,
    // e.g. 5 mg in one document and 10 mg in another.
    return doses.groupBy { it.name.lowercase(Locale.ROOT) }.mapNotNull { (_, values) ->
        if (values.map { it.documentId }.distinct().size < 2 ||
            values.map { it.dose }.distinct().size < 2
        ) return@mapNotNull null
        val uniqueValues = values.distinctBy { Triple(it.documentId, it.date, it.dose) }
        // Six unique (document, date, dose) mentions at most are listed; a seventh switches the
        // closing period to a pointer to the sources, and the heading keeps the first entry's
        // spelling of the name.
        val visible = uniqueValues.take(6).joinToString(" ; ") { "${it.dose} (${it.date})" }
        val suffix = if (uniqueValues.size > 6) {
            " ; autres mentions dans les documents sources."
        } else {
            "."
        }
        "Mentions de dose différentes pour « ${values.first().name} » : $visible$suffix Comparer les dates et les prescriptions. La prise actuelle n'est pas déduite."
    }
}

fun buildIntelligenceReview(
    bilan: BilanData,
    snapshots: List<VitalSnapshot> = emptyList()
): IntelligenceReview {
    val documents = bilan.medicalDocuments.orEmpty()
    val statuses = documents.map { record ->
        val recorded = record.items.count { recordedEntry(record, it) }
        // Page count is the main photo plus each additional one. Review lines are items failing
        // recordedEntry plus pending entries, e.g. 5 items, 3 recorded and 2 pending give 4; an
        // unconfirmed document sends all its items to review.
        IntelligenceDocumentStatus(
            label = record.documentType.ifBlank { "Document médical" },
            documentDate = record.documentDate,
            pageCount = 1 + record.additionalSourcePhotos.orEmpty().size,
            recordedLines = recorded,
            reviewLines = (record.items.size - recorded) +
                record.pendingEntries.orEmpty().size
        )
    }
    val documentaryWarnings = documents.flatMap { record ->
        record.items
            .filter {
                recordedEntry(record, it) &&
                    it.category == MedicalDocumentCategory.BIOLOGY &&
                    biologySummaryHasUsableUnit(it.text)
            }
            .mapNotNull { entry ->
                val line = laboratoryDeparture(entry.text)
                // A note is produced only when laboratoryDeparture returns a line flagged outside;
                // a null result is skipped, and duplicates are removed when the review is built.
                if (line?.outside == true) {
                    "${datedDocumentFinding(record, entry, "biologique")} — ${line.message}"
                } else null
            }
    }
    val anamnesisChecks = anamnesisQualityChecks(bilan, originalEventForSummary(bilan))
    return IntelligenceReview(
        documentedLines = statuses.sumOf { it.recordedLines },
        linesToReview = statuses.sumOf { it.reviewLines },
        qualityChecks = anamnesisChecks,
        episodeMentions = intelligenceEpisodeMentions(bilan),
        documents = statuses,
        documentaryDifferences = documentaryDoseDifferences(documents),
        laboratoryNotes = documentaryWarnings.distinct(),
        comparisons = intelligenceVitalComparisons(bilan, snapshots),
        purposes = findMedicationPurposes(
            listOf(bilan.pleTraitements, bilan.traitements).joinToString("\n")
        )
    )
}

fun intelligenceSummaryReviewWarnings(
    bilan: BilanData,
    snapshots: List<VitalSnapshot>
): List<String> {
    // If building the review throws any exception, only the anamnesis warnings plus a
    // manual-reread notice are returned.
    val review = try {
        buildIntelligenceReview(bilan, snapshots)
    } catch (e: Exception) {
        return anamnesisQualityWarnings(bilan, originalEventForSummary(bilan)) +
            "Contrôle Intelligence indisponible ; relire manuellement les documents et les relevés."
    }
    // Dose differences are capped at five with one catch-all line, and the final distinct drops
    // repeated warnings.
    return buildList {
        addAll(review.getSummaryChecks())
        if (review.linesToReview > 0) {
            add(
                "${review.linesToReview} ligne(s) documentaire(s) restent à relire ; ne pas les considérer comme confirmées."
            )
        }
        addAll(review.documentaryDifferences.take(5))
        if (review.documentaryDifferences.size > 5) {
            add("D'autres mentions documentaires sont à comparer dans les documents sources.")
        }
        if (review.comparisons.isNotEmpty()) {
            add(
                "Comparer les variations entre relevés horodatés disponibles dans la surveillance, y compris les relevés intermédiaires ; aucune évolution clinique n'est déduite de ces différences."
            )
        }
    }.distinct()
}
