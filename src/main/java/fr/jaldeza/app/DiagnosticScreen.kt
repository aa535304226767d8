/*
 * Lists the tablet checks and opens a dialog of actions for the one picked. The checks are
 * recomputed only when selfTestGeneration changes, because remember is keyed on it. Bumping that
 * counter is therefore how a new run is forced, and both exits of the activation dialog do so.
 * Every action button gets all the state holders through DiagnosticActionClick. Closing the dialog
 * clears selectedDiagnostic.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * "diagnostic": the device checks a crew can fix on the spot. Choosing one shows its actions:
 * an Android setting, the activation dialog, a new run of the checks, or a screen of the app
 * through [onNavigate].
 */
@Composable
fun DiagnosticScreen(
    context: Context,
    bilan: BilanData,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
) {
    // Null means no dialog is shown.
    val selectedDiagnostic = remember { mutableStateOf<TechnicalDiagnostic?>(null) }
    val showActivation = remember { mutableStateOf(false) }
    val selfTestGeneration = remember { mutableIntStateOf(0) }
    // Counter 0 becomes 1, so technicalDiagnostics runs again for the same context and bilan; any
    // other recomposition reuses the list.
    val diagnostics = remember(selfTestGeneration.intValue) { technicalDiagnostics(context, bilan) }
    FormScreen("DIAGNOSTIC", "Contrôles de la tablette", onBack, onBack, "RETOUR") {
        // Two failing checks give "2 point(s) à corriger."; none gives the all-clear line.
        val problems = diagnostics.count { !it.ok }
        ReferenceMessageText(if (problems == 0) "Aucun problème détecté." else "$problems point(s) à corriger.")
        diagnostics.forEach { diagnostic ->
            OutlinedButton(
                onClick = { selectedDiagnostic.value = diagnostic },
                modifier = Modifier.fillMaxWidth()
            ) { DiagnosticMessageText((if (diagnostic.ok) "✓ " else "⚠ ") + diagnostic.title + " : " + diagnostic.message)(this) }
        }
    }
    // The dialog shows the diagnostic object stored when it was chosen; a new run of the checks
    // does not replace it.
    selectedDiagnostic.value?.let { diagnostic ->
        AlertDialog(
            onDismissRequest = DiagnosticDismiss(selectedDiagnostic),
            title = { Text(diagnostic.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(diagnostic.message)
                    // A diagnostic with no actions shows only its message and the FERMER button.
                    diagnostic.actions.forEach { action ->
                        OutlinedButton(
                            onClick = DiagnosticActionClick(
                                action, context, onNavigate, selectedDiagnostic, showActivation, selfTestGeneration
                            ),
                            modifier = Modifier.fillMaxWidth()
                        ) { DiagnosticActionLabel(action) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = DiagnosticSelectionReset(selectedDiagnostic)) { Text("FERMER") } }
        )
    }
    if (showActivation.value) {
        // The checks run again once the dialog closes, so the activation line shows the outcome.
        TabletActivationDialog(
            context,
            onActivated = {
                showActivation.value = false
                selfTestGeneration.intValue += 1
            },
            onDismiss = {
                showActivation.value = false
                selfTestGeneration.intValue += 1
            }
        )
    }
}
