// Stands in for ML Kit's InputImage (com.google.mlkit:vision-common), which only exists on Android
// devices: it carries the bitmap and its rotation to the tesseract-backed TextRecognizer stand-in.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(
    internal val bitmap: Bitmap,
    /** Clockwise turn that makes the bitmap upright, as ML Kit defines it. */
    internal val rotationDegrees: Int,
) {
    /** Upright ARGB pixels and their width, read now so the caller may recycle the bitmap once the task ends. */
    internal fun uprightPixels(): Pair<IntArray, Int> {
        val w = bitmap.width
        val h = bitmap.height
        val source = IntArray(w * h)
        bitmap.getPixels(source, 0, w, 0, 0, w, h)
        if (rotationDegrees == 0) return source to w
        val outWidth = if (rotationDegrees == 180) w else h
        val outHeight = source.size / outWidth
        val out = IntArray(source.size)
        for (y in 0 until outHeight) for (x in 0 until outWidth) {
            out[y * outWidth + x] = when (rotationDegrees) {
                90 -> source[(h - 1 - x) * w + y]
                180 -> source[(h - 1 - y) * w + (w - 1 - x)]
                else -> source[x * w + (w - 1 - y)]
            }
        }
        return out to outWidth
    }

    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            // ML Kit accepts only quarter turns.
            require(rotationDegrees in setOf(0, 90, 180, 270)) { "Invalid rotation: $rotationDegrees" }
            return InputImage(bitmap, rotationDegrees)
        }
    }
}
