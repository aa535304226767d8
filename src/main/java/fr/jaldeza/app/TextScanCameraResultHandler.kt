/*
 * Handles ML Kit text recognition output. It ends the processing state, then either shows a long
 * toast when nothing readable was found, or stores the ordered text and opens the review step.
 */
package fr.jaldeza.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.text.Text

internal class TextScanCameraResultHandler(
    private val context: Context,
    private val processing: MutableState<Boolean>,
    private val detectedText: MutableState<String>,
    private val showReview: MutableState<Boolean>
) : (Text) -> Unit {
    override fun invoke(text: Text) {
        // The flag is cleared before the blank check so that both outcomes end processing.
        processing.value = false
        // Capped at 12000 characters, the same limit TextScanDetectedTextHandler applies to later
        // edits.
        val recognized: String = orderedRecognizedText(text).take(12000)
        // Whitespace-only text counts as blank, so in that case detectedText and showReview stay
        // unchanged.
        if (recognized.isBlank()) {
            Toast.makeText(
                context,
                "Aucun texte lisible détecté. Reprendre la photo de près, sans reflet.",
                Toast.LENGTH_LONG
            ).show()
        } else {
            detectedText.value = recognized
            showReview.value = true
        }
    }
}
