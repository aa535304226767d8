/*
 * Finishes an ECG share once its Result is known. It clears the in-progress flag, then either
 * opens a share or print chooser for the produced file or reports the failure in a toast.
 */
package fr.jaldeza.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File

internal class ShareCurrentEcgResultHandler(
    private val result: Result<File>,
    private val shareInProgress: MutableState<Boolean>,
    private val context: Context
) : Function0<Unit> {
    override fun invoke() {
        // Cleared first so the menu item is enabled again whatever the outcome, including a
        // chooser failure.
        shareInProgress.value = false
        if (result.isSuccess) {
            val file = result.getOrThrow()
            // If launching the chooser throws, the error is caught and reported in a toast instead
            // of crashing.
            if (runCatching { openEcgPrintChooser(context, file) }.isFailure) {
                Toast.makeText(context, "Aucune application de partage ou d'impression PDF disponible.", Toast.LENGTH_LONG).show()
            }
        }
        val exception = result.exceptionOrNull()
        if (exception != null) {
            // Falls back to a generic message when the exception carries none.
            Toast.makeText(context, exception.message ?: "Partage de l'ECG impossible.", Toast.LENGTH_LONG).show()
        }
    }
}
