// Stands in for the GLM-OCR handwriting engine (the native engine and its gguf model run only on
// the device): it keeps the engine's precondition, the pinned model files installed in the model
// directory, and then reads the crop's real pixels through the tesseract-backed text recognizer.
package fr.jaldeza.app

import android.graphics.Bitmap
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File

internal object GlmOcrHandwritingEngine {
    const val MODEL_NAME = "GLM-OCR-Q8_0"

    /** True when every pinned model file is installed with its pinned size. */
    fun installed(modelDirectory: File): Boolean =
        handwritingModelFiles.all { (name, file) -> File(modelDirectory, name).length() == file.bytes }

    /** The text written on bitmap; refused when the model is not installed. Blocking. */
    fun read(bitmap: Bitmap, modelDirectory: File): String {
        check(installed(modelDirectory)) { "Modèle manuscrit non installé." }
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        try {
            return Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0))).text
        } finally {
            recognizer.close()
        }
    }
}
