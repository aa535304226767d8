/*
 * A no-argument callback that stops the ECG SFTP receiver service, then clears the flag that marks
 * the receiver as active.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class StopEcgReceiverAction(
    private val context: Context,
    private val ecgReceiverActive: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        EcgSftpReceiverService.stop(context)
        // This runs after the stop call, so if stop throws, the flag stays true.
        ecgReceiverActive.value = false
    }
}
