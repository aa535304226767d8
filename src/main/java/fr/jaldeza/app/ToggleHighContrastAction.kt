/*
 * Flips the high-contrast flag by writing the negation of its current value, so two calls restore
 * it.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class ToggleHighContrastAction(
    private val highContrast: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setHighContrast(highContrast, !highContrastOf(highContrast))
    }
}
