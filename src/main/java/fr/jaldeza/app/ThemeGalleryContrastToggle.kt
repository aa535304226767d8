/*
 * Shows a choice row that flips the shared high-contrast flag on each click.
 */
package fr.jaldeza.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ContrastToggleButton(highContrast: MutableState<Boolean>) {
    ChoiceRow("Contraste renforcé", highContrast.value) { highContrast.value = !highContrast.value }
}
