/*
 * Composable button content that shows "ACTIVATION…" while tabletInProgressOf reports inProgress
 * as true, and "VALIDER" otherwise.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ActivationButtonLabel(
    private val inProgress: MutableState<Boolean>,
    private val showReviewAccess: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(if (tabletInProgressOf(inProgress)) "ACTIVATION…" else "VALIDER")
    }
}
