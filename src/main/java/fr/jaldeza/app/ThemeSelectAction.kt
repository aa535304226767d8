/*
 * Marks a theme as selected by storing its id, without calling any preview or apply callback.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class ThemeSelectAction(private val theme: AmbuThemeDefinition, private val selectedId: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedId.value = theme.id
    }
}
