/*
 * Marks a theme as selected, then passes its id to onPreview; the selection is updated before the
 * callback runs.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class ThemePreviewAction(
    private val theme: AmbuThemeDefinition,
    private val onPreview: (String) -> Unit,
    private val selectedId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedId.value = theme.id
        onPreview(theme.id)
    }
}
