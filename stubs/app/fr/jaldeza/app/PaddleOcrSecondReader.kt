// Stands in for the PaddleOCR second reading (its detection and recognition models and runtime
// cannot be had here): the page's real pixels are read again through the tesseract-backed text
// recognizer, line by line, and handed back as cells with their boxes, as the Paddle pass would.
package fr.jaldeza.app

import android.graphics.Bitmap
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

internal object PaddleOcrSecondReader {
    /** The text lines read on bitmap, each with its box in the bitmap's pixels. Blocking. */
    fun read(bitmap: Bitmap): List<MedicalOcrCell> {
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        try {
            val text = Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0)))
            return text.textBlocks.flatMap { block ->
                block.lines.mapNotNull { line ->
                    val box = line.boundingBox ?: return@mapNotNull null
                    MedicalOcrCell(line.text, box.left, box.top, box.right, box.bottom)
                }
            }
        } finally {
            recognizer.close()
        }
    }
}
