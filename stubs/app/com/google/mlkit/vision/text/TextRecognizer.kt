// Stands in for ML Kit's on-device TextRecognizer (com.google.mlkit:text-recognition), which only runs
// on Android devices; TextRecognition.getClient returns the tesseract-backed implementation.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

interface TextRecognizer : Closeable {
    fun process(image: InputImage): Task<Text>

    override fun close()
}
