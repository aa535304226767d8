package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/**
 * Only hides the tablet activation dialog; tabletActivated keeps its current value.
 */
internal class TabletActivationDismissAction(
    private val showTabletActivationDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showTabletActivationDialog.value = false
    }
}
