/*
 * Flips the reduced-motion flag by writing the negation of its current value, so two calls restore
 * it.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class ToggleReducedMotionAction(
    private val reducedMotion: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setReducedMotion(reducedMotion, !reducedMotionOf(reducedMotion))
    }
}
