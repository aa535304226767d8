/*
 * A callback that hides the ECG settings by setting their visibility state to false.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class HideEcgSettingsAction(
    private val showEcgSettings: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEcgSettings.value = false
    }
}
