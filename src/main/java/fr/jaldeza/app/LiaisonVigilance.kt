/*
 * Decides whether the 'conscient et eveille' option is the one that is ticked. It finds that
 * label, then the 'eveillable' labels below it within seven label heights. For each label, it
 * scores the share of reddish or magenta pixels in the box to its left. The awake option counts as
 * marked only if its share is at least 4.5% and every other share is below 40% of it.
 */
package fr.jaldeza.app

import android.graphics.Bitmap
import android.graphics.Color

internal fun hasLiaisonAwakeMark(bitmap: Bitmap, cells: List<MedicalOcrCell>): Boolean {
    val folded = cells.map { it to liaisonFold(it.text) }
    val awakeLabel = folded.find { (_, text) -> text.contains("conscient et eveille") }?.first ?: return false
    val others = folded.filter { (cell, text) ->
        cell.top > awakeLabel.top && text.contains("eveillable")
    }.map { it.first }.filter { it.top - awakeLabel.top < (awakeLabel.bottom - awakeLabel.top) * 7 }
    if (others.isEmpty()) return false
    val ownEnergy = colorfulBoxMark(bitmap, awakeLabel)
    if (ownEnergy < 0.045) return false
    return others.none { colorfulBoxMark(bitmap, it) * 2.5 >= ownEnergy }
}

// Share of reddish/magenta pixels in the box area just left of the label.
private fun colorfulBoxMark(bitmap: Bitmap, label: MedicalOcrCell): Double {
    val size = label.bottom - label.top
    if (size < 5) return 0.0
    // The sampled area spans from two label heights left of the label to one height into it;
    // clamping keeps it inside the bitmap and may leave it empty.
    val left = (label.left - size * 2).coerceIn(0, bitmap.width)
    val right = (label.left + size).coerceIn(left, bitmap.width)
    val top = label.top.coerceIn(0, bitmap.height)
    val bottom = label.bottom.coerceIn(top, bitmap.height)
    val width = right - left
    val height = bottom - top
    val count = width * height
    if (count == 0) return 0.0
    val pixels = IntArray(count)
    bitmap.getPixels(pixels, 0, width, left, top, width, height)
    var colorful = 0
    pixels.forEach { pixel ->
        val red = Color.red(pixel)
        val green = Color.green(pixel)
        val blue = Color.blue(pixel)
        if ((red - green > 25 && blue - green > 12) || (red - blue > 36 && red - green > 30)) {
            colorful++
        }
    }
    return colorful.toDouble() / count
}
