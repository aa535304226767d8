/*
 * Stores each Boolean it receives in the oxygenFlow15Verified state, overwriting the prior value.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class OxygenFlow15VerifiedChange(
    private val oxygenFlow15Verified: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        oxygenFlow15Verified.value = value
    }
}
