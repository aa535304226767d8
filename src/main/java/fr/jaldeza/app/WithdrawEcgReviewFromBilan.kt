/*
 * Withdraws the reviewed ECG transcription of one page from the bilan, but only for the draft
 * generation that is still active.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Withdraws the reviewed ECG transcription of one page (owner, generation, page path). */
internal class WithdrawEcgReviewFromBilan(
    private val context: Context,
    private val bilan: MutableState<BilanData>,
    private val activeDraftGeneration: MutableState<Long>,
) : (String, Long, String) -> Boolean {
    /**
     * A stale generation returns false and leaves the bilan untouched. Otherwise the result is
     * what commitPhotosChange returns.
     */
    override fun invoke(owner: String, generation: Long, path: String): Boolean =
        generation == activeDraftGeneration.value &&
            commitPhotosChange(context, bilan, generation) { bilanWithoutEcgReview(it, owner, generation, path) }
}
