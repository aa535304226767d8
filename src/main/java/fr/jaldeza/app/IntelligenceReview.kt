/*
 * Bundles the counts and result lists of one review; getSummaryChecks reduces the quality checks
 * to their message text.
 */
package fr.jaldeza.app

data class IntelligenceReview(
    val documentedLines: Int,
    val linesToReview: Int,
    val qualityChecks: List<SummaryCheck>,
    val episodeMentions: List<IntelligenceEpisodeMention>,
    val documents: List<IntelligenceDocumentStatus>,
    val documentaryDifferences: List<String>,
    val laboratoryNotes: List<String>,
    val comparisons: List<IntelligenceVitalComparison>,
    val purposes: List<MedicationPurpose>
) {
    /**
     * Returns one message per check, in the same order as qualityChecks.
     */
    fun getSummaryChecks(): List<String> = qualityChecks.map { it.message }
}
