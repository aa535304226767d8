/*
 * Stores each edited FTP password text into the caller's shared draft state, acting as a String
 * callback.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class FtpPasswordDraftChangeHandler(
    private val ftpPasswordDraft: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        ftpPasswordDraft.value = value
    }
}
