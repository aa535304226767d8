/*
 * Renders the label of a withdrawal entry, numbering reviews from 1 and showing "date non
 * renseignée" when the source date is blank.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class WithdrawEcgReviewLabel(
    private val index: Int,
    private val review: EcgDocumentReview,
) :
    @Composable
    (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // index is zero-based, so index 0 shows as "Retirer la transcription 1". ifBlank also
        // replaces whitespace-only dates.
        Text(
            "Retirer la transcription ${index + 1} — ${
                review.source.dateTime.ifBlank { "date non renseignée" }
            }",
        )
    }
}
