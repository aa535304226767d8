// Stands in for ML Kit's Latin-script recognizer options (com.google.mlkit:text-recognition); the
// tesseract-backed stand-in reads French and English text whatever the options.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
