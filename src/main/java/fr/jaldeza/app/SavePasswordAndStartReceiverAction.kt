/*
 * Confirms the ECG FTP password dialog. Only when saveEcgFtpPassword reports success does the
 * trimmed draft become the configured password; the dialog then closes and the receiver starts. A
 * false result leaves every state untouched and shows a toast describing the accepted format.
 */
package fr.jaldeza.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class SavePasswordAndStartReceiverAction(
    private val context: Context,
    private val ftpPasswordDraft: MutableState<String>,
    private val configuredFtpPassword: MutableState<String>,
    private val showEcgPasswordConfig: MutableState<Boolean>,
    private val bilan: BilanData,
    private val onChange: (BilanData) -> Unit,
    private val ecgReceiverActive: MutableState<Boolean>,
    private val showEcgSettings: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Leading and trailing spaces are dropped before the password is saved, so " abc123 " is
        // stored as "abc123".
        val password = ftpPasswordDraft.value.trim()
        if (saveEcgFtpPassword(context, password)) {
            configuredFtpPassword.value = password
            showEcgPasswordConfig.value = false
            // Runs after the configured password and dialog flag are updated, so both states
            // already hold their new values when passed in.
            photosScreenStartEcgReceiver(context, bilan, onChange, configuredFtpPassword, ftpPasswordDraft, showEcgPasswordConfig, ecgReceiverActive, showEcgSettings)
        } else {
            Toast.makeText(context, "Choisis un mot de passe de 6 à 64 caractères, sans espace.", Toast.LENGTH_LONG).show()
        }
    }
}
