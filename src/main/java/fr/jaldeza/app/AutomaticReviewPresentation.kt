/*
 * Flattens an intelligence review and its approved clinical alerts into display rows, one per
 * review section and key. Clinical alerts come first, followed by quality checks, laboratory
 * notes, surveillance comparisons, documentary differences and a count of lines still to review.
 * The list is then deduplicated on section and key and stably sorted by section.
 */
package fr.jaldeza.app

import fr.jaldeza.app.medicalengine.FindingSeverity

/**
 * Turns the review state and the clinical alerts into rows that are unique per section
 * and key, ordered by section.
 */
internal fun automaticReviewFindings(
    review: IntelligenceReview,
    clinicalAlerts: List<ApprovedClinicalAlert> = emptyList()
): List<AutomaticReviewFinding> {
    val rows = mutableListOf<AutomaticReviewFinding>()
    clinicalAlerts.forEach { alert ->
        val clinicalMessage = listOf(
            alert.title.let { if (alert.severity == FindingSeverity.MAJOR) "Alerte majeure · $it" else it },
            alert.explanation
        )
            .filter { it.isNotBlank() }
            .joinToString("\n")
        // The detail keeps the displayed message and appends the rule id and rule version, so each
        // alert row can be traced back to its rule.
        val detail = "$clinicalMessage\nRègle ${alert.ruleId} · version ${alert.ruleVersion}"
        rows += AutomaticReviewFinding(ReviewSection.CLINICAL, alert.id, clinicalMessage, detail)
    }
    review.qualityChecks.forEach { check ->
        val section = when (check.kind) {
            SummaryCheckKind.MISSING_INFORMATION -> ReviewSection.MISSING_INFORMATION
            SummaryCheckKind.INCONSISTENCY -> ReviewSection.INCONSISTENCY
            SummaryCheckKind.NOTE -> ReviewSection.NOTE
        }
        rows += AutomaticReviewFinding(section, check.key, check.message)
    }
    review.laboratoryNotes.forEach { note ->
        rows += AutomaticReviewFinding(ReviewSection.LABORATORY, note, note)
    }
    review.comparisons.forEach { comparison ->
        rows += AutomaticReviewFinding(
            ReviewSection.SURVEILLANCE,
            comparison.label,
            "${comparison.label} · variation sur ${comparison.observedCount} relevés horodatés.",
            comparison.description()
        )
    }
    review.documentaryDifferences.forEach { difference ->
        rows += AutomaticReviewFinding(ReviewSection.PRESCRIPTION, difference, difference)
    }
    // No row is added when zero lines remain, and the count chooses the wording: 1 gives the
    // singular sentence, while 3 gives "3 lignes documentaires restent à relire."
    if (review.linesToReview > 0) {
        val message = if (review.linesToReview == 1) {
            "1 ligne documentaire reste à relire."
        } else {
            "${review.linesToReview} lignes documentaires restent à relire."
        }
        rows += AutomaticReviewFinding(ReviewSection.DOCUMENT_REVIEW, "lines-to-review", message)
    }
    // distinctBy keeps the first row for each section and key pair, and sortedBy is stable, so
    // rows within one section keep the order in which they were added above.
    return rows
        .distinctBy { it.section to it.key }
        .sortedBy { it.section }
}
