/*
 * Supplies the add-lesion button's label as row content, reading the current side from shared
 * state at each composition.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import java.util.Locale

internal class LocationButtonLabel(
    private val canCreateLesion: Boolean,
    private val selectedRegion: TraumaAnatomicalRegion,
    private val sideState: MutableState<String>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Locale.ROOT keeps the upper-casing independent of the device locale; without a creatable
        // lesion a fixed prompt is shown instead.
        Text(if (canCreateLesion) "+ AJOUTER : ${traumaAnatomicalDisplay(selectedRegion, sideState.value).uppercase(Locale.ROOT)}" else "SÉLECTIONNER UNE RÉGION POUR AJOUTER", fontWeight = FontWeight.ExtraBold)
    }
}
