/*
 * Sets the checked flag of one material item inside a list-valued state.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

private class OperationalMaterialCheckedChange(
    private val state: MutableState<List<OperationalMaterialItem>>,
    private val item: OperationalMaterialItem,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Builds a fresh list and assigns it. Every entry sharing item's id gets the flag, and the
        // others are kept unchanged.
        state.value = state.value.map { current ->
            if (current.id == item.id) current.copy(checked = value) else current
        }
    }
}
