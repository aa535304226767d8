/*
 * Each string passed to invoke replaces the observations state as is, with no trimming or
 * validation.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class ObservationsChange(
    private val observations: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        observations.value = value
    }
}
