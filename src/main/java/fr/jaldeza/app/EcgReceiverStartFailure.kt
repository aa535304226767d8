/*
 * Handles the outcome of starting the FTP receiver. When running is false, it resets both the
 * receiver-active flag and the settings flag, then shows a long Toast asking the user to check
 * Wi-Fi. When running is true, it does nothing.
 */
package fr.jaldeza.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class EcgReceiverStartFailure(
    private val running: Boolean,
    private val context: Context,
    private val ecgReceiverActive: MutableState<Boolean>,
    private val showEcgSettings: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!running) {
            ecgReceiverActive.value = false
            showEcgSettings.value = false
            Toast.makeText(
                context,
                "La réception FTP n'a pas démarré. L'application reste ouverte : vérifie le Wi-Fi puis réessaie.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
