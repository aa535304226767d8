/*
 * On a dialog button press, removes one pending send by id, reports the result as status text and
 * reloads the list.
 */
package fr.jaldeza.app

import android.content.Context
import android.content.DialogInterface

import androidx.compose.runtime.MutableState

internal class EnvoiRemoveListener(
    private val context: Context,
    private val entry: PendingSendEntry,
    private val status: MutableState<String>,
    private val entries: MutableState<List<PendingSendEntry>>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        status.value = if (clearPending(context, entry.id)) "Envoi retiré de la file d'attente." else "Impossible de retirer l'envoi."
        // The list is reloaded after either outcome so it matches what is stored.
        entries.value = readPending(context)
    }
}
