/*
 * Writes edited text into the expiration of every list entry whose id matches the captured item.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OperationalMaterialItemTextChange(
    private val items: MutableState<List<OperationalMaterialItem>>,
    private val item: OperationalMaterialItem
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Assigning a new list makes the state change observable.
        items.value = items.value.map {
            if (it.id == item.id) it.copy(expiration = value) else it
        }
    }
}
