/*
 * Opens a withdrawal request for one ECG review. It resets the failure flag, then stores the
 * review's source path paired with the current draft write generation.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class WithdrawEcgReviewAction(
    private val review: EcgDocumentReview,
    private val withdrawalFailed: MutableState<Boolean>,
    private val pendingWithdrawal: MutableState<Pair<String, Long>?>,
) : () -> Unit {
    override fun invoke() {
        withdrawalFailed.value = false
        pendingWithdrawal.value = review.source.path to draftWriteFence.capture()
    }
}
