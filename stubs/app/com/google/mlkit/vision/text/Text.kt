// Stands in for ML Kit's recognition result (com.google.mlkit:text-recognition): blocks of lines of
// words, each with its text and its box in the upright image, as the on-device recognizer returns them.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?, val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?, val elements: List<Element>)

    class Element(val text: String, val boundingBox: Rect?)
}
