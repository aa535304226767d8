/*
 * Confirms a reviewed scan. It merges the detected text into the field's current text with
 * mergeScannedText, passes the result to onTextConfirmed, resets the review state and shows a
 * short toast that names the field.
 */
package fr.jaldeza.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class TextScanConfirmAction(
    private val onTextConfirmed: (String) -> Unit,
    private val currentText: String,
    private val context: Context,
    private val fieldLabel: String,
    private val detectedText: MutableState<String>,
    private val showReview: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onTextConfirmed(mergeScannedText(currentText, detectedText.value))
        // Cleared only after the merge has read it, so the next scan starts empty.
        detectedText.value = ""
        showReview.value = false
        Toast.makeText(
            context,
            "Texte ajouté dans « $fieldLabel ».",
            Toast.LENGTH_SHORT
        ).show()
    }
}
