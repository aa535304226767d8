/*
 * Places two number fields side by side for a lesion's pain scores, the initial one and the one
 * after the movement.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class PainEditorRow(
    private val initial: TraumaPainAssessment,
    private val after: TraumaPainAssessment,
    private val lesion: TraumaDetailedLesion,
    private val onUpdate: (TraumaDetailedLesion) -> Unit,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Each edit copies the lesion with only that assessment's score replaced, keeping its
        // other fields; a null score is stored as given.
        rowScope.TraumaNumberField("EVA initiale", initial.score) { score: Int? -> onUpdate(lesion.copy(initialPainAssessment = initial.copy(score = score))) }
        rowScope.TraumaNumberField("EVA après geste", after.score) { score: Int? -> onUpdate(lesion.copy(afterMovementPainAssessment = after.copy(score = score))) }
    }
}
