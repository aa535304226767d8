/*
 * Marks a theme as selected and reports its id to onPreview, leaving text scale, contrast and
 * motion untouched.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class PreviewThemeAction(
    private val theme: AmbuThemeDefinition,
    private val onPreview: (String) -> Unit,
    private val selectedId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setSelectedThemeId(selectedId, theme.id)
        onPreview(theme.id)
    }
}
