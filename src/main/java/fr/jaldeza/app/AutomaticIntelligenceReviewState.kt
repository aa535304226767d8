/*
 * Models the automatic review as a closed set of states: inactive, checking, unavailable, or ready
 * with a review, approved clinical alerts and a flag for when the clinical part is unavailable.
 */
package fr.jaldeza.app

sealed interface AutomaticIntelligenceReviewState {
    object Inactive : AutomaticIntelligenceReviewState
    object Checking : AutomaticIntelligenceReviewState
    object Unavailable : AutomaticIntelligenceReviewState
    data class Ready(
        val review: IntelligenceReview,
        val clinicalAlerts: List<ApprovedClinicalAlert> = emptyList(),
        val clinicalUnavailable: Boolean = false
    ) : AutomaticIntelligenceReviewState
}
