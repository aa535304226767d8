/*
 * Writes its fixed scale, captured at construction, into the shared textScale state.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableFloatState

internal class SetTextScaleAction(
    private val scale: Float,
    private val textScale: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        setTextScale(textScale, scale)
    }
}
