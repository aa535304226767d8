/*
 * Renders the activation button's label, which switches to the in-progress wording while
 * inProgress is true; reading the state inside the composable makes the label recompose when it
 * changes.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TabletActivationDialogButtonLabel(
    private val inProgress: MutableState<Boolean>,
    private val showReviewAccess: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        Text(if (inProgress.value) "ACTIVATION…" else "VALIDER")
    }
}
