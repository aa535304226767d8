/*
 * A callback that closes the ECG password configuration by setting its shared visibility flag to
 * false.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class HideEcgPasswordConfigAction(
    private val showEcgPasswordConfig: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showEcgPasswordConfig.value = false
    }
}
