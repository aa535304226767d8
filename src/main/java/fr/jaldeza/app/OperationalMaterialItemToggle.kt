/*
 * Sets the checked flag on every list entry whose id matches the captured item.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OperationalMaterialItemToggle(
    private val items: MutableState<List<OperationalMaterialItem>>,
    private val item: OperationalMaterialItem
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Matching by id still updates the current entry when the captured item is an older copy.
        items.value = items.value.map {
            if (it.id == item.id) it.copy(checked = checked) else it
        }
    }
}
