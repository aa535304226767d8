/*
 * Closes the shown diagnostic by clearing the shared selection state when invoked.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class DiagnosticDismiss(private val selectedDiagnostic: MutableState<TechnicalDiagnostic?>) : () -> Unit {
    override fun invoke() {
        selectedDiagnostic.value = null
    }
}
