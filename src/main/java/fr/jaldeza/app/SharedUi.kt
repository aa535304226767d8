package fr.jaldeza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Page colours follow the Material theme the shell builds from the chosen theme, so every
// theme background blends into the same surface.
val uiSurface: Color
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.background
val uiText: Color
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onBackground
val uiMuted: Color
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurfaceVariant

// Clinical colours keep their meaning in every theme.
val uiRed = Color(0xFFD32F2F)
val uiOrange = Color(0xFFEF6C00)
val uiGreen = Color(0xFF2E7D32)
val uiBlue = Color(0xFF1565C0)

// Trauma screen accents, drawn on its dark anatomy view.
val TraumaCyan = Color(0xFF29D9FF)
val TraumaMuted = Color(0xFF7F9CAB)
val RoyalBleu = Color(0xFF2A4FC8)
val CritiqueNoir = Color(0xFF15171A)

/** Black or white, whichever reads on the given fill. */
fun readableContentColor(background: Color): Color =
    if (background.luminance() > 0.5f) Color.Black else Color.White

/**
 * The shell's chrome when it must scroll with the page (null otherwise); full-page screens put it
 * at the top of their scrolling column.
 */
val LocalScrollablePageHeader: ProvidableCompositionLocal<(@Composable () -> Unit)?> =
    compositionLocalOf { null }

/**
 * A labelled text field. An alert level colours the frame and the warning line; the warning is
 * shown whenever the caller gives one.
 */
@Composable
fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    minLines: Int = 1,
    placeholder: String = "",
    alertLevel: ClinicalVigilanceLevel? = null,
    warning: String = "",
    singleLine: Boolean = minLines <= 1,
) {
    val alertColor = when (alertLevel) {
        ClinicalVigilanceLevel.RED -> uiRed
        ClinicalVigilanceLevel.ORANGE -> uiOrange
        null -> null
    }
    Column(modifier) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { Text(label) },
            placeholder = placeholder.takeIf { it.isNotBlank() }?.let { { Text(it) } },
            singleLine = singleLine,
            minLines = minLines,
            colors = if (alertColor == null) OutlinedTextFieldDefaults.colors() else OutlinedTextFieldDefaults.colors(
                focusedBorderColor = alertColor,
                unfocusedBorderColor = alertColor,
                focusedLabelColor = alertColor,
                unfocusedLabelColor = alertColor,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        if (warning.isNotBlank()) Text(warning, color = alertColor ?: uiMuted, fontSize = 12.sp)
    }
}

/** Trailing-lambda form: `Field("Durée", value) { … }`. */
@Composable
fun Field(label: String, value: String, onValueChange: (String) -> Unit) =
    Field(label, value, onValueChange, Modifier)

/**
 * A full page: back link, title, subtitle, the content, then the labelled back button. The
 * whole page scrolls, the shell's chrome included when it hands it over.
 */
@Composable
fun FormScreen(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    onBottomBack: () -> Unit,
    backLabel: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        LocalScrollablePageHeader.current?.invoke()
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TextButton(onClick = onBack) { Text("← Retour") }
            Text(title, color = uiText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            if (subtitle.isNotBlank()) Text(subtitle, color = uiMuted, fontSize = 15.sp)
            content()
            OutlinedButton(onClick = onBottomBack, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
                Text(backLabel)
            }
        }
    }
}

/** A tappable line with a check box: the whole line toggles, not only the box. */
@Composable
fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = selected, role = Role.Checkbox, onValueChange = { onClick() }),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = selected, onCheckedChange = null)
        Spacer(Modifier.width(8.dp))
        Text(label, color = uiText)
    }
}

/** One choice among options, as chips; selected is null while nothing is chosen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChoiceGroup(label: String, options: List<String>, selected: String?, onSelect: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = uiText, fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { option ->
                FilterChip(
                    selected = option == selected,
                    onClick = { onSelect(option) },
                    label = { FilterChipLabel(option == selected, option) }
                )
            }
        }
    }
}

/** A labelled pick from fixed strings; a blank value shows as "Choisir". */
@Composable
fun ServiceStringDropdown(label: String, value: String, options: List<String>, onSelected: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Column {
        Text(label, color = uiMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Box {
            OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
                Text(value.ifBlank { "Choisir" })
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option) },
                        onClick = {
                            open = false
                            onSelected(option)
                        }
                    )
                }
            }
        }
    }
}
