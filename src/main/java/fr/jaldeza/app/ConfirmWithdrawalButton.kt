/*
 * Renders the "Retirer la transcription" button. On click it clears the pending withdrawal, asks
 * onRemoveEcgReview to remove the review at path for the given owner and generation, and records
 * whether that failed.
 */
package fr.jaldeza.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ConfirmWithdrawalButton(
    private val onRemoveEcgReview: (String, Long, String) -> Boolean,
    private val reviewOwner: String,
    private val generation: Long,
    private val path: String,
    private val pendingWithdrawal: MutableState<Pair<String, Long>?>,
    private val withdrawalFailed: MutableState<Boolean>,
) :
    @Composable
    () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on the callback, owner, generation and path, so different values produce a fresh
        // lambda instead of one that removes the old review.
        TextButton(
            onClick = remember(onRemoveEcgReview, reviewOwner, generation, path) {
                {
                    // Cleared before the removal runs, so the request is dropped whether the
                    // removal succeeds or not.
                    pendingWithdrawal.value = null
                    // A false result from the callback is stored as true.
                    withdrawalFailed.value =
                        !onRemoveEcgReview(reviewOwner, generation, path)
                }
            },
        ) { Text("Retirer la transcription") }
    }
}
