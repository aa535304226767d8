/*
 * Shows a button that opens a dialog with the saved event text, from which keywords can be
 * restored into the bilan through onChange.
 */
package fr.jaldeza.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun OriginalEventNotes(bilan: BilanData, onChange: (BilanData) -> Unit) {
    // Nothing is rendered when there is no saved text.
    val saved = savedEventOriginal(bilan) ?: return
    // Keyed on bilan, so a new bilan closes the dialog.
    var confirm by remember(bilan) { mutableStateOf(false) }
    TextButton(onClick = { confirm = true }) { Text("Voir la main courante enregistrée") }
    // Restoring is enabled only when canReviewBilan allows it, then closes the dialog.
    if (confirm) AlertDialog(onDismissRequest = { confirm = false }, title = { Text("Main courante enregistrée") },
        text = { Text(saved) }, confirmButton = {
            TextButton(enabled = canReviewBilan(bilan), onClick = { onChange(restoreEventKeywords(bilan)); confirm = false }) { Text("Remettre les mots-clés") }
        }, dismissButton = { TextButton(onClick = { confirm = false }) { Text("Fermer") } })
}
