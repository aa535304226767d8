/*
 * Commits a theme: it marks the theme selected, then passes onApply a copy of the config holding
 * the theme id and the current text scale, contrast and motion values.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class ApplyThemeAction(
    private val theme: AmbuThemeDefinition,
    private val onApply: (AmbuThemeConfig) -> Unit,
    private val config: AmbuThemeConfig,
    private val selectedId: MutableState<String>,
    private val textScale: MutableFloatState,
    private val highContrast: MutableState<Boolean>,
    private val reducedMotion: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setSelectedThemeId(selectedId, theme.id)
        // copy takes positional arguments here, so their order must match its parameter order;
        // swapping the two Booleans would not be caught by types.
        onApply(
            config.copy(
                theme.id,
                textScaleOf(textScale),
                highContrastOf(highContrast),
                reducedMotionOf(reducedMotion)
            )
        )
    }
}
