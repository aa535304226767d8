/*
 * Wraps photosScreenStartEcgReceiver as a function object usable wherever a () -> Unit is
 * expected, holding the context, bilan and Compose states it needs.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** "Préparer l'import ECG": starts the receiver for this bilan, or asks for its password first. */
internal class PrepareEcgImportAction(
    private val context: Context,
    private val bilan: BilanData,
    private val onChange: (BilanData) -> Unit,
    private val configuredFtpPassword: MutableState<String>,
    private val ftpPasswordDraft: MutableState<String>,
    private val showEcgPasswordConfig: MutableState<Boolean>,
    private val ecgReceiverActive: MutableState<Boolean>,
    private val showEcgSettings: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // States are read at each call, so a password saved later is seen; the bilan stays the one
        // captured here.
        photosScreenStartEcgReceiver(context, bilan, onChange, configuredFtpPassword, ftpPasswordDraft, showEcgPasswordConfig, ecgReceiverActive, showEcgSettings)
    }
}
