/*
 * Discards the theme preview by clearing the shared preview state.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class ThemeDismissAction(
    private val previewThemeConfigState: MutableState<AmbuThemeConfig?>
) : () -> Unit {
    override fun invoke() {
        previewThemeConfigState.value = null
    }
}
