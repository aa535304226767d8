/*
 * Sets the shared text scale to this button's fixed value, which ThemeApplyAction later reads when
 * building its config.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableFloatState

internal class ThemeTextScaleAction(private val scale: Float, private val textScale: MutableFloatState) : () -> Unit {
    override fun invoke() {
        textScale.floatValue = scale
    }
}
