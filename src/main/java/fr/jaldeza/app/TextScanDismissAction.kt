/*
 * Cancels scan review by clearing the detected text and hiding the review, without calling any
 * confirmation callback.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class TextScanDismissAction(
    private val detectedText: MutableState<String>,
    private val showReview: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        detectedText.value = ""
        showReview.value = false
    }
}
