/*
 * A no-argument callback that sets the flag asking for the ECG password configuration to be shown.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class ShowEcgPasswordConfigAction(
    private val showEcgPasswordConfig: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEcgPasswordConfig.value = true
    }
}
