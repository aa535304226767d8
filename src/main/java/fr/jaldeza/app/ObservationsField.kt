/*
 * Shows the selected lesion's crew observations in a text field and routes edits to an
 * ObservationsChangeHandler built with the lesion, assessment, onChange and bilan.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class ObservationsField(
    private val selectedLesion: TraumaDetailedLesion,
    private val assessment: TraumaAssessment,
    private val onChange: (BilanData) -> Unit,
    private val bilan: BilanData,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        TraumaTextField("Observations de l'équipage", selectedLesion.crewObservations, 3, ObservationsChangeHandler(selectedLesion, assessment, onChange, bilan))
    }
}
