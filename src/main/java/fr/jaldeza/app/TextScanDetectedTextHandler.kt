/*
 * Stores edits to the reviewed scan text, cut to 12000 characters, the same cap used for the
 * camera result.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class TextScanDetectedTextHandler(private val detectedText: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        detectedText.value = text.take(12000)
    }
}
