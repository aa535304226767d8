/*
 * Acts as a dialog button listener that removes one pending send entry by id. It sets the status
 * text to the outcome and then refreshes the shared entry list.
 */
package fr.jaldeza.app

import android.content.Context
import android.content.DialogInterface

import androidx.compose.runtime.MutableState

private class PendingRemoveClickListener(
    private val context: Context,
    private val entry: PendingSendEntry,
    private val status: MutableState<String>,
    private val entries: MutableState<List<PendingSendEntry>>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The which argument is ignored, so any button wired to this listener removes the entry.
        status.value = if (clearPending(context, entry.id)) {
            "Envoi retiré de la file d'attente."
        } else {
            "Impossible de retirer l'envoi."
        }
        // Runs after either outcome, so the list refresh happens even when removal fails.
        refreshEnvoisEnAttente(context, entries)
    }
}
