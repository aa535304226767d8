package fr.jaldeza.app

/** A rectangle in image pixels; right and bottom are exclusive, so width is right - left. */
data class HandwritingPaperBox(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int
        get() = right - left

    val height: Int
        get() = bottom - top
}
