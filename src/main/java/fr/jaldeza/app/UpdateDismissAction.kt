/*
 * Clears the download flag so the update banner accepts taps again after failure or cancellation.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class UpdateDismissAction(private val updateDownloadInProgressState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        updateDownloadInProgressState.value = false
    }
}
