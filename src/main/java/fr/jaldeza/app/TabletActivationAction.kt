/*
 * Click callback that opens the tablet activation dialog by setting its shared visibility flag.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class TabletActivationAction(private val showTabletActivationDialogState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showTabletActivationDialogState.value = true
    }
}
