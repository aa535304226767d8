/*
 * Builds a preview theme by copying the applied theme config with only its themeId replaced,
 * leaving the applied state untouched.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class PreviewThemeConfig(
    private val appliedThemeConfig: MutableState<AmbuThemeConfig>,
    private val previewThemeConfig: MutableState<AmbuThemeConfig?>,
) : (String) -> Unit {
    override fun invoke(themeId: String) { previewThemeConfig.value = appliedThemeConfig.value.copy(themeId = themeId) }
}
