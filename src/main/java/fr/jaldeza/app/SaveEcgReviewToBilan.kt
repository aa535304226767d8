/*
 * Writes a reviewed ECG transcription into the bilan, but only if the review still belongs to the
 * active draft generation.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Saves a reviewed ECG transcription, under the generation the review captured. */
internal class SaveEcgReviewToBilan(
    private val context: Context,
    private val bilan: MutableState<BilanData>,
    private val activeDraftGeneration: MutableState<Long>,
) : (EcgReviewCommit) -> Boolean {
    /**
     * The && short-circuits, so a review captured under an older generation returns false without
     * calling commitPhotosChange.
     */
    override fun invoke(commit: EcgReviewCommit): Boolean =
        commit.generation == activeDraftGeneration.value &&
            commitPhotosChange(context, bilan, commit.generation) { bilanWithEcgReview(it, commit) }
}
