/*
 * Finds the sheet of paper in a packed ARGB image so the page can be cropped to it, returning null
 * whenever any check fails. The image is shrunk to a small gray grid, split into bright and dark
 * with an Otsu threshold, and the bright mask is closed with a 3x3 dilation then erosion. The
 * largest 8-connected bright region must pass size, fill, aspect and contrast checks. Its box is
 * then scaled back, padded, and kept only if it contains every given text box.
 */
package fr.jaldeza.app

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal fun findHandwritingPaperBounds(
    width: Int,
    height: Int,
    pixels: IntArray,
    textBoxes: List<HandwritingPaperBox>,
): HandwritingPaperBox? {
    // Rejects sides under 128 px, a pixel array whose size is not width times height, more than
    // 16,777,216 pixels, fewer than 3 text boxes, and any box that is empty or reaches outside the
    // image.
    if (
        width < 128 ||
        height < 128 ||
        width.toLong() * height.toLong() != pixels.size.toLong() ||
        pixels.size > 16_777_216 ||
        textBoxes.size < 3 ||
        textBoxes.any {
            it.left < 0 ||
                it.top < 0 ||
                it.right > width ||
                it.bottom > height ||
                it.width <= 0 ||
                it.height <= 0
        }
    ) return null

    // Downscale to at most 256 px on the longest side, keeping the darkest channel average per cell
    val scale = min(1.0, 256.0 / max(width, height).toDouble())
    val sourceWidth = width
    val sourceHeight = height
    val grayWidth = max(1, (width * scale).roundToInt())
    val grayHeight = max(1, (height * scale).roundToInt())
    val gray = IntArray(grayWidth * grayHeight)
    val histogram = IntArray(256)
    val pixelCount = grayWidth * grayHeight
    for (y in 0 until grayHeight) {
        val startY = y * sourceHeight / grayHeight
        // Forcing at least one source row, and below one column, keeps count above zero for the
        // divisions.
        val endY = max(startY + 1, ((y + 1) * sourceHeight / grayHeight))
        for (x in 0 until grayWidth) {
            val startX = x * sourceWidth / grayWidth
            val endX = max(startX + 1, ((x + 1) * sourceWidth / grayWidth))
            var red = 0L
            var green = 0L
            var blue = 0L
            var count = 0
            for (sourceY in startY until endY) {
                for (sourceX in startX until endX) {
                    val pixel = pixels[sourceY * sourceWidth + sourceX]
                    // Alpha is read from the top 8 bits, and any pixel with alpha under 250 aborts
                    // the whole search.
                    if (pixel ushr 24 < 250) return null
                    red += (pixel ushr 16 and 0xFF).toLong()
                    green += (pixel ushr 8 and 0xFF).toLong()
                    blue += (pixel and 0xFF).toLong()
                    count += 1
                }
            }
            // The darkest channel mean is used, so colored ink stays dark: means of (200, 200, 60)
            // give 60.
            val value = min(red / count, min(green / count, blue / count)).toInt()
            gray[y * grayWidth + x] = value
            histogram[value] += 1
        }
    }
    // Otsu threshold over the gray histogram
    val totalSum = histogram.indices.sumOf { it.toLong() * histogram[it] }
    var backgroundCount = 0
    var backgroundSum = 0.0
    var bestScore = -1.0
    var threshold = 0
    // Each value splits the histogram into values at or below it and values above it; strict
    // comparison keeps the lowest value on ties, and a single-valued histogram leaves the
    // threshold at 0.
    for (value in histogram.indices) {
        backgroundCount += histogram[value]
        backgroundSum += value * histogram[value].toDouble()
        val foregroundCount = pixelCount - backgroundCount
        if (backgroundCount == 0 || foregroundCount == 0) continue
        val difference = backgroundSum / backgroundCount -
            (totalSum - backgroundSum) / foregroundCount
        val score = backgroundCount.toDouble() * foregroundCount * difference * difference
        if (score > bestScore) {
            bestScore = score
            threshold = value
        }
    }
    // Morphological closing (3x3 dilation followed by 3x3 erosion) of the bright mask
    val paper = BooleanArray(pixelCount) { gray[it] > threshold }
    val closed = BooleanArray(pixelCount)
    val solid = BooleanArray(pixelCount)
    for (y in 0 until grayHeight) {
        for (x in 0 until grayWidth) {
            // A cell becomes true if any cell in its 3x3 window, clipped at the borders, is paper,
            // which fills thin dark strokes.
            closed[y * grayWidth + x] = (max(0, y - 1)..min(grayHeight - 1, y + 1))
                .any { yy -> (max(0, x - 1)..min(grayWidth - 1, x + 1)).any { xx -> paper[yy * grayWidth + xx] } }
        }
    }
    for (y in 0 until grayHeight) {
        for (x in 0 until grayWidth) {
            // Erosion uses the same clipped window, so border cells are not forced false.
            solid[y * grayWidth + x] = (max(0, y - 1)..min(grayHeight - 1, y + 1))
                .all { yy -> (max(0, x - 1)..min(grayWidth - 1, x + 1)).all { xx -> closed[yy * grayWidth + xx] } }
        }
    }

    // Largest 8-connected bright component
    var bestArea = 0
    var left = 0
    var top = 0
    var right = 0
    var bottom = 0
    var bestBrightness = 0L
    val visited = BooleanArray(pixelCount)
    // Each cell is enqueued at most once because it is marked visited first, so pixelCount slots
    // suffice.
    val queue = IntArray(pixelCount)
    repeat(pixelCount) { start ->
        if (!solid[start] || visited[start]) return@repeat
        var queueStart = 0
        var queueEnd = 0
        var componentLeft = grayWidth
        var componentTop = grayHeight
        var componentRight = 0
        var componentBottom = 0
        var componentBrightness = 0L
        queue[queueEnd++] = start
        visited[start] = true
        while (queueStart < queueEnd) {
            val current = queue[queueStart++]
            val x = current % grayWidth
            val y = current / grayWidth
            componentLeft = min(componentLeft, x)
            componentTop = min(componentTop, y)
            componentRight = max(componentRight, x + 1)
            componentBottom = max(componentBottom, y + 1)
            componentBrightness += gray[current]
            for (yy in max(0, y - 1)..min(grayHeight - 1, y + 1)) {
                for (xx in max(0, x - 1)..min(grayWidth - 1, x + 1)) {
                    val neighbor = yy * grayWidth + xx
                    if (solid[neighbor] && !visited[neighbor]) {
                        visited[neighbor] = true
                        queue[queueEnd++] = neighbor
                    }
                }
            }
        }
        // Every enqueued cell is dequeued, so queueEnd is the component area; ties keep the first
        // component in row order.
        if (queueEnd > bestArea) {
            bestArea = queueEnd
            left = componentLeft
            top = componentTop
            right = componentRight
            bottom = componentBottom
            bestBrightness = componentBrightness
        }
    }
    // A full-frame bright region leaves no background and no visible paper edge.
    if (bestArea == 0 || bestArea == pixelCount) return null
    val boxWidth = right - left
    val boxHeight = bottom - top
    val areaRatio = bestArea.toDouble() / pixelCount
    val boxRatio = boxWidth * boxHeight.toDouble() / pixelCount
    val aspect = boxWidth.toDouble() / boxHeight
    val fill = bestArea.toDouble() / (boxWidth * boxHeight)
    val insideAverage = bestBrightness.toDouble() / bestArea
    // The earlier check guarantees pixelCount - bestArea is positive here.
    val outsideAverage = (totalSum - bestBrightness).toDouble() / (pixelCount - bestArea)
    // In a 256x192 grid, a 100x150 box holding 14000 cells gives areaRatio 0.285, boxRatio 0.305,
    // fill 0.933 and aspect 0.667, and it passes if brightness contrast is at least 20.
    if (
        areaRatio !in 0.18..0.9 ||
        boxRatio !in 0.20..0.9 ||
        fill < 0.80 ||
        aspect !in 0.40..2.50 ||
        insideAverage - outsideAverage < 20.0
    ) return null

    // Padding is 4% of the longer original side and at least 2 px, e.g. 41 px for 1024.
    val padding = max(2, (max(width, height) * 0.04).roundToInt())
    // Dividing by scale maps grid cells back to source pixels, clamped to the image.
    val cropped = HandwritingPaperBox(
        left = max(0, (left / scale).roundToInt() - padding),
        top = max(0, (top / scale).roundToInt() - padding),
        right = min(width, (right / scale).roundToInt() + padding),
        bottom = min(height, (bottom / scale).roundToInt() + padding),
    )
    // A crop covering more than 80% of the original area is rejected.
    if (cropped.width.toLong() * cropped.height > width.toLong() * height * 0.80) return null
    // The box is returned only if every text box lies fully inside it, so no detected text is cut
    // off.
    return cropped.takeIf { bounds ->
        textBoxes.all {
            it.left >= bounds.left &&
                it.top >= bounds.top &&
                it.right <= bounds.right &&
                it.bottom <= bounds.bottom
        }
    }
}
