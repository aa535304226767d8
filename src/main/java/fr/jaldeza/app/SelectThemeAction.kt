/*
 * Only records the theme id as selected; unlike the preview and apply actions, it calls no
 * callback.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class SelectThemeAction(
    private val theme: AmbuThemeDefinition,
    private val selectedId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setSelectedThemeId(selectedId, theme.id)
    }
}
