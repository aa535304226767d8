package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/**
 * Clears the selected diagnostic. This is the same reset DiagnosticActionClick does first.
 */
private class DiagnosticDismiss(private val selectedDiagnostic: MutableState<TechnicalDiagnostic?>) : () -> Unit {
    override fun invoke() {
        selectedDiagnostic.value = null
    }
}
