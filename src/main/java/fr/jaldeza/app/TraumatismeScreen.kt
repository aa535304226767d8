/*
 * Screen where the crew locates trauma lesions and then describes them. The browser position
 * (category, region, side) and the selected lesion are remembered per mission and never written to
 * the bilan. Every lesion edit goes through onBilanChange with a copied TraumaAssessment, so the
 * bilan stays the only record. Picking a lesion chip opens its editor for signs, pain scores,
 * notes, duplicate and delete. The helpers below supply the chip rows, the tappable mannequin and
 * the pain and text fields.
 */
package fr.jaldeza.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

/** Traumatisme: lesions placed through the anatomical browser, with signs, pain and notes. */
@Composable
fun TraumatismeScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // The browser's position is not part of the bilan; a new mission starts it afresh.
    val side = remember(bilan.missionTrackingId) { mutableStateOf(SIDE_RIGHT) }
    val category = remember(bilan.missionTrackingId) { mutableStateOf("Tête") }
    val regionId = remember(bilan.missionTrackingId) { mutableStateOf("") }
    val lesionId = remember(bilan.missionTrackingId) { mutableStateOf("") }
    // update and add both copy this snapshot, so each call rebuilds the whole lesion list from the
    // bilan as it was at this composition.
    val assessment = traumaAssessment(bilan)
    val selectedRegion = traumaRegions.firstOrNull { it.id == regionId.value }
    // Creation needs a region and a side it allows: the midline side with oeil selected gives
    // false.
    val canCreate = selectedRegion != null && side.value in selectedRegion.allowedSides
    fun update(lesion: TraumaDetailedLesion) = onBilanChange(bilan.copy(traumaAssessment = assessment.with(lesion)))
    // The new lesion is selected at once, so its editor opens below.
    fun add(lesion: TraumaDetailedLesion) {
        onBilanChange(bilan.copy(traumaAssessment = assessment.copy(lesions = assessment.lesions + lesion)))
        lesionId.value = lesion.id
    }

    FormScreen("TRAUMATISME", "Localiser chaque lésion, puis la décrire", onBack, onNext, "SUIVANT : MATÉRIEL") {
        // The piece classes are called, not passed as content: a class cannot stand in for a
        // composable lambda at run time.
        Column {
            // The add lambda makes a lesion with a fresh random id for the selected region and
            // current side; several lesions on the same region and side are allowed.
            LocationContent(
                side, selectedRegion, category, regionId, traumaRegions.filter { it.category == category.value },
                canCreate, { selectedRegion?.let { add(TraumaDetailedLesion(regionId = it.id, side = side.value)) } },
                bilan, lesionId, assessment, onBilanChange
            ).invoke(this)
        }
        // The count includes lesions whose region id is unknown, although they get no chip below.
        Text("LÉSIONS (${assessment.lesions.size})", color = uiMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // Tapping the selected chip clears the selection; tapping another selects it alone.
        ToggleGrid(
            assessment.lesions.mapNotNull { lesion ->
                traumaRegions.firstOrNull { it.id == lesion.regionId }?.let { lesion.id to traumaAnatomicalDisplay(it, lesion.side) }
            },
            setOf(lesionId.value), true
        ) { id -> lesionId.value = if (lesionId.value == id) "" else id }
        // A lesionId that matches no lesion, after a delete or with a stale value, shows no
        // editor.
        val lesion = assessment.lesions.firstOrNull { it.id == lesionId.value }
        val region = lesion?.let { item -> traumaRegions.firstOrNull { it.id == item.regionId } }
        if (lesion != null && region != null) {
            Text(traumaAnatomicalDisplay(region, lesion.side).uppercase(), color = uiText, fontWeight = FontWeight.Bold)
            // A present sign is removed and an absent one appended, so signs keep the order they
            // were tapped in.
            ToggleGrid(TRAUMA_SIGNS.map { it to it }, lesion.signs.toSet(), false) { sign ->
                update(lesion.copy(signs = if (sign in lesion.signs) lesion.signs - sign else lesion.signs + sign))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // ::update is passed so each pain edit replaces the lesion by its id.
                PainEditorRow(lesion.initialPainAssessment, lesion.afterMovementPainAssessment, lesion, ::update).invoke(this)
            }
            Column { ObservationsField(lesion, assessment, onBilanChange, bilan).invoke(this) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The copy keeps region, side, signs, pain and notes, gets a new id, and becomes
                // the selected lesion.
                TextButton(
                    onClick = { add(lesion.copy(id = UUID.randomUUID().toString())) },
                    content = Trauma3dScreenLabels.duplicateButtonText
                )
                // Removal matches by id, then the selection is cleared so no editor points at a
                // missing lesion.
                TextButton(onClick = {
                    onBilanChange(bilan.copy(traumaAssessment = assessment.copy(lesions = assessment.lesions.filterNot { it.id == lesion.id })))
                    lesionId.value = ""
                }) { Text("SUPPRIMER", color = uiRed, fontSize = 11.sp) }
            }
        }
        // The locomotor examination is a free-text field of the bilan, separate from the lesion
        // list.
        Field("Examen locomoteur", bilan.locomoteur, { onBilanChange(bilan.copy(locomoteur = it)) }, minLines = 2)
    }
}

/** One choice among options, on a row that scrolls sideways. */
@Composable
fun ScrollChoices(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Each call site keeps its own scroll state across recompositions.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(option) })
        }
    }
}

/** Chips for (id, label) pairs; single only changes how the caller handles a tap. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ToggleGrid(items: List<Pair<String, String>>, selected: Set<String>, single: Boolean, onToggle: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // In multi-select mode selected chips gain a leading check mark; in single mode only the
        // chip's selected style shows the choice.
        items.forEach { (id, label) ->
            FilterChip(
                selected = id in selected,
                onClick = { onToggle(id) },
                label = { Text(if (single || id !in selected) label else "✓ $label") }
            )
        }
    }
}

// The mannequin faces the crew: the patient's right is on the left of the screen.
private val mannequinRows = listOf(
    listOf("Tête" to "Tête|$SIDE_MIDDLE"),
    listOf("Cou" to "Cou|$SIDE_MIDDLE"),
    listOf("Bras D." to "Bras|$SIDE_RIGHT", "Tronc" to "Tronc|$SIDE_MIDDLE", "Bras G." to "Bras|$SIDE_LEFT"),
    listOf("Main D." to "Main|$SIDE_RIGHT", "Bassin" to "Bassin|$SIDE_MIDDLE", "Main G." to "Main|$SIDE_LEFT"),
    listOf("Jambe D." to "Jambe|$SIDE_RIGHT", "Jambe G." to "Jambe|$SIDE_LEFT"),
    listOf("Pied D." to "Pied|$SIDE_RIGHT", "Pied G." to "Pied|$SIDE_LEFT"),
)

/** A body outline made of zones; a tap hands "<category>|<side>" to onPick. */
@Composable
fun TraumaHumanModel(label: String, onPick: (String) -> Unit, modifier: Modifier = Modifier) {
    // An empty label shows the prompt instead.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label.ifEmpty { "Toucher une zone du corps" }, color = TraumaCyan, fontWeight = FontWeight.Bold)
        // Rows are drawn top to bottom, and each button hands its fixed "<category>|<side>" string
        // to onPick.
        mannequinRows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                row.forEach { (text, pick) ->
                    OutlinedButton(onClick = { onPick(pick) }) { Text(text, color = TraumaMuted, fontSize = 12.sp) }
                }
            }
        }
    }
}

/** An EVA from 0 to 10; anything else typed is ignored, an empty field clears the score. */
@Composable
fun RowScope.TraumaNumberField(label: String, value: Int?, onChange: (Int?) -> Unit) {
    // The shown text always comes from value, so rejected input leaves the field as it was: typing
    // a 1 after "1" gives "11", which is dropped, and " 5" is trimmed and accepted.
    OutlinedTextField(
        value = value?.toString().orEmpty(),
        onValueChange = { text ->
            if (text.isBlank()) onChange(null) else text.trim().toIntOrNull()?.takeIf { it in 0..10 }?.let(onChange)
        },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.weight(1f)
    )
}

@Composable
fun TraumaTextField(label: String, value: String, minLines: Int, onChange: (String) -> Unit) {
    // Full-width text field whose minimum height follows minLines.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, minLines = minLines)
}
