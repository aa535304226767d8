/*
 * Shows a choice row that flips the shared reduced-motion flag on each click.
 */
package fr.jaldeza.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun MotionToggleButton(reducedMotion: MutableState<Boolean>) {
    ChoiceRow("Réduire les animations", reducedMotion.value) { reducedMotion.value = !reducedMotion.value }
}
