/*
 * Applies a theme. It marks the theme as selected, then passes onApply a copy of the current
 * config that carries this theme's id and the present text scale, high-contrast and reduced-motion
 * values.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class ThemeApplyAction(
    private val theme: AmbuThemeDefinition,
    private val onApply: (AmbuThemeConfig) -> Unit,
    private val config: AmbuThemeConfig,
    private val selectedId: MutableState<String>,
    private val textScale: MutableFloatState,
    private val highContrast: MutableState<Boolean>,
    private val reducedMotion: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedId.value = theme.id
        // copy receives these arguments by position, so their order must match the first four
        // parameters of AmbuThemeConfig.
        onApply(
            config.copy(
                theme.id,
                textScale.floatValue,
                highContrast.value,
                reducedMotion.value
            )
        )
    }
}
