/*
 * Clears the shared diagnostic selection when invoked by setting the held state to null.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class DiagnosticSelectionReset(
    private val selectedDiagnostic: MutableState<TechnicalDiagnostic?>
) : () -> Unit {
    override fun invoke() {
        selectedDiagnostic.value = null
    }
}
