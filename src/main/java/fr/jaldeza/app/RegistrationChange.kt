/*
 * Stores each edited registration text into the shared state unchanged, without trimming or
 * validation.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class RegistrationChange(
    private val registration: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        registration.value = value
    }
}
