/*
 * Replaces the value text of one material item inside a list-valued state.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OperationalMaterialValueChange(
    private val state: MutableState<List<OperationalMaterialItem>>,
    private val item: OperationalMaterialItem,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Matching is by id only, so an item copy with outdated other fields still updates the
        // entry with that id.
        state.value = state.value.map { current ->
            if (current.id == item.id) current.copy(value = value) else current
        }
    }
}
