/*
 * Turns RGB pixels into normalized float planes for model input, and averages a prediction map
 * over the masked pixels of a box.
 */
package fr.jaldeza.app

// Maps an unsigned byte value to the [-1, 1] range.
private val normalizedPaddleByte = FloatArray(256) { index -> (index / 255f - 0.5f) * 2f }

// Converts interleaved RGB bytes into three consecutive normalized planes.
internal fun writePaddleRgbPlanes(
    rgb: ByteArray,
    width: Int,
    height: Int,
    stride: Int,
    target: FloatArray,
    offset: Int,
) {
    // Each plane is stride columns wide, so columns from width up to stride stay unwritten. target
    // needs room for offset + 3 × stride × height floats.
    val planeSize = stride * height
    // The rgb input is packed at three bytes per pixel, with no padding between rows.
    var input = 0
    for (y in 0 until height) {
        var red = offset + y * stride
        var green = red + planeSize
        var blue = green + planeSize
        for (_x in 0 until width) {
            // The mask with 0xff turns a signed byte into an index from 0 to 255; the byte -1
            // reads entry 255, which is 1.0.
            target[red] = normalizedPaddleByte[rgb[input++].toInt() and 0xff]
            target[green] = normalizedPaddleByte[rgb[input++].toInt() and 0xff]
            target[blue] = normalizedPaddleByte[rgb[input++].toInt() and 0xff]
            red++
            green++
            blue++
        }
    }
}

/**
 * The box bounds are inclusive. mask holds one byte per box pixel, row by row, so each row has
 * right − left + 1 bytes.
 */
internal fun maskedPaddleBoxScore(
    prediction: FloatArray,
    pageWidth: Int,
    mask: ByteArray,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
): Double {
    var sum = 0.0
    var kept = 0
    var maskIndex = 0
    for (y in top..bottom) {
        for (x in left..right) {
            // maskIndex advances even for skipped pixels, so it stays aligned with x and y.
            if (mask[maskIndex++] == 0.toByte()) continue
            sum += prediction[y * pageWidth + x]
            kept++
        }
    }
    // A box whose mask bytes are all zero scores 0.0 instead of dividing by zero.
    return if (kept == 0) 0.0 else sum / kept
}
