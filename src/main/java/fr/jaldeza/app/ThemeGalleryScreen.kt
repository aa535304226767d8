/*
 * Lets the crew browse the theme definitions, preview one on the whole app and apply it together
 * with text scale, contrast and motion choices. The pending theme, scale, contrast and motion live
 * in remembered state seeded from the applied config. The readability card writes into those same
 * state objects, and every card's apply action receives them. When the config is locked by an
 * administrator, the apply buttons are disabled but preview stays available.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * "apparence": preview a theme on the whole app, then apply it with the readability settings.
 * Both routers hand the applied config itself as [config]: the apply actions copy it, so
 * lockedByAdmin is kept.
 */
@Composable
fun ThemeGalleryScreen(
    config: AmbuThemeConfig,
    previewTheme: String?,
    onPreviewTheme: (String) -> Unit,
    onApplyPendingTheme: (AmbuThemeConfig) -> Unit,
    onBack: () -> Unit,
) {
    // Pending settings start from the applied ones and are stored only by APPLIQUER.
    val selectedId = remember { mutableStateOf(previewTheme ?: config.themeId) }
    // remember has no key: if config changes while the screen stays composed, these pending values
    // keep what they had.
    val textScale = remember { mutableFloatStateOf(config.textScale) }
    val highContrast = remember { mutableStateOf(config.highContrast) }
    val reducedMotion = remember { mutableStateOf(config.reducedMotion) }
    // onBack is passed for both the back and the primary action, so the primary button also just
    // leaves the screen.
    FormScreen("APPARENCE", "Thème, taille du texte et animations", onBack, onBack, "RETOUR") {
        if (config.lockedByAdmin) {
            Text("Thème verrouillé par l'administrateur : aperçu seulement.", color = uiOrange)
        }
        ambuThemeDefinitions.forEach { theme ->
            Card(onClick = ThemeSelectAction(theme, selectedId), modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A card can carry both marks, giving "<name> — appliqué, sélectionné" when
                    // the selected theme is the applied one.
                    val marks = listOfNotNull(
                        "appliqué".takeIf { theme.id == config.themeId },
                        "sélectionné".takeIf { theme.id == selectedId.value },
                    )
                    Text(
                        theme.name + if (marks.isEmpty()) "" else " — " + marks.joinToString(", "),
                        fontWeight = FontWeight.Bold
                    )
                    Text(theme.description)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = ThemePreviewAction(theme, onPreviewTheme, selectedId)) {
                            // The preview label follows previewTheme from the caller, not
                            // selectedId, so it marks the theme actually being previewed.
                            with(ThemeGalleryPreviewLabel(previewTheme == theme.id)) { Content() }
                        }
                        // Every card's button gets the same pending scale, contrast and motion
                        // states together with its own theme and the current config.
                        Button(
                            onClick = ThemeApplyAction(
                                theme, onApplyPendingTheme, config, selectedId, textScale, highContrast, reducedMotion
                            ),
                            enabled = !config.lockedByAdmin
                        ) { Text("APPLIQUER") }
                    }
                }
            }
        }
        // The card has no onClick; it only hosts the readability controls, which edit the pending
        // states above.
        Card(modifier = Modifier.fillMaxWidth()) {
            ReadabilityContent(highContrast, reducedMotion, textScale)
        }
        Text("Ces réglages s'appliquent avec le bouton APPLIQUER du thème choisi.", color = uiMuted)
    }
}
