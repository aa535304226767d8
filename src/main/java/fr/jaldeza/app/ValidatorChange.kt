/*
 * Writes each received string into the validator state, discarding the previous value.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class ValidatorChange(
    private val validator: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        validator.value = value
    }
}
