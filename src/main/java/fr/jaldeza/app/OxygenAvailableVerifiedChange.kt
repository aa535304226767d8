/*
 * Writes each Boolean it receives straight into the oxygenAvailableVerified state, replacing the
 * prior value.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OxygenAvailableVerifiedChange(
    private val oxygenAvailableVerified: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        oxygenAvailableVerified.value = value
    }
}
