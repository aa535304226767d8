package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/**
 * Clears the selected diagnostic and changes no other state.
 */
private class DiagnosticSelectionReset(
    private val selectedDiagnosticDelegate: MutableState<TechnicalDiagnostic?>
) : () -> Unit {
    override fun invoke() {
        selectedDiagnosticDelegate.value = null
    }
}
