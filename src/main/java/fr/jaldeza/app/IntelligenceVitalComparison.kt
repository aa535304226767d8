/*
 * Describes one measure's change across readings as a single French sentence, from the first value
 * to the last.
 */
package fr.jaldeza.app

data class IntelligenceVitalComparison(
    val label: String,
    val firstAt: String,
    val firstValue: String,
    val lastAt: String,
    val lastValue: String,
    val observedCount: Int,
    val intermediate: List<IntelligenceVitalPoint>,
    val omittedCount: Int
) {
    /**
     * For example, first value 12 (8h), intermediate 13 (10h) and last 14 (12h) give "X : 12 (8h)
     * → 13 (10h) → 14 (12h). ", followed by the count.
     */
    fun description(): String = buildString {
        append(label).append(" : ").append(firstValue).append(" (").append(firstAt).append(")")
        intermediate.forEach { append(" → ").append(it.value).append(" (").append(it.recordedAt).append(")") }
        append(" → ").append(lastValue).append(" (").append(lastAt).append("). ")
        append(observedCount).append(" relevés comparables.")
        // The notice appears only when omittedCount is above zero.
        if (omittedCount > 0) append(" ").append(omittedCount).append(" relevé(s) intermédiaire(s) non affiché(s) ; consulter la surveillance complète.")
    }
}
