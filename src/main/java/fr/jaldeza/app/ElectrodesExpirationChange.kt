/*
 * Works as a text-change callback: each string passed in replaces the electrodesExpiration state
 * value.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class ElectrodesExpirationChange(
    private val electrodesExpiration: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        electrodesExpiration.value = value
    }
}
