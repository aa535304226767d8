/*
 * Lays out the lesion-location picker in a column: a side chooser, the body model, a category row,
 * a region grid and, once a region is selected, its allowed sides and the create button. Every
 * selection lives in the MutableState objects passed in, so handlers write to them and reading
 * them during composition makes Compose redraw when they change. The body model's handler is also
 * given the bilan, assessment and onChange.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LocationContent(
    private val sideState: MutableState<String>,
    private val selectedRegion: TraumaAnatomicalRegion?,
    private val categoryState: MutableState<String>,
    private val selectedRegionIdState: MutableState<String>,
    private val regions: List<TraumaAnatomicalRegion>,
    private val canCreateLesion: Boolean,
    private val createSelectedLesion: () -> Unit,
    private val bilan: BilanData,
    private val selectedLesionIdState: MutableState<String>,
    private val assessment: TraumaAssessment,
    private val onChange: (BilanData) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Text("CÔTÉ DE LA LÉSION", color = TraumaMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // remember keyed on sideState keeps one SideChoice handler across recompositions and
        // builds a new one only when a different state object is passed.
        ScrollChoices(TRAUMA_SIDES, sideState.value, remember(sideState) { SideChoice(sideState) })
        Spacer(Modifier.height(8.dp))
        // With no region selected the model gets an empty label; RegionPick is built anew on every
        // composition, unlike the remembered handlers.
        TraumaHumanModel(selectedRegion?.let { traumaAnatomicalDisplay(it, sideState.value) } ?: "", RegionPick(categoryState, selectedRegionIdState, sideState, bilan, selectedLesionIdState, assessment, onChange), Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        Text("Le mannequin aide à s'orienter. La région et le côté sélectionnés dans le navigateur anatomique restent la référence enregistrée dans le dossier.", color = TraumaMuted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        ScrollChoices(listOf("Tête", "Cou", "Tronc", "Bras", "Main", "Bassin", "Jambe", "Pied"), categoryState.value, remember(categoryState, selectedRegionIdState) { CategoryPick(categoryState, selectedRegionIdState) })
        Spacer(Modifier.height(8.dp))
        // Single selection: the current region id is the only member of the selected set.
        ToggleGrid(regions.map { it.id to it.label }, setOf(selectedRegionIdState.value), true, RegionToggle(regions, selectedRegionIdState, sideState))
        if (selectedRegion != null) {
            Spacer(Modifier.height(8.dp))
            Text("CÔTÉ", color = TraumaMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // Only the sides allowed for the selected region are offered here, while the top
            // chooser lists all of TRAUMA_SIDES.
            ScrollChoices(selectedRegion.allowedSides, sideState.value, remember(sideState) { AllowedSideChoice(sideState) })
            Spacer(Modifier.height(8.dp))
            // Both the colors and enabled follow canCreateLesion, so the disabled colors match the
            // muted inactive ones.
            Button(onClick = createSelectedLesion, modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp), enabled = canCreateLesion, colors = ButtonDefaults.buttonColors(containerColor = if (canCreateLesion) TraumaCyan else uiMuted, contentColor = if (canCreateLesion) Color(0xFF002C31) else Color(0xFF16343E), disabledContainerColor = uiMuted, disabledContentColor = Color(0xFF16343E)), content = { LocationButtonLabel(canCreateLesion, selectedRegion, sideState).invoke(this) })
        }
    }
}
