package fr.jaldeza.app

/**
 * A single measure as a comparison key, like comparableMeasure; with allowPainScale a score
 * written "7/10" reads as 7.
 */
internal fun String.comparableMeasure(allowPainScale: Boolean): String? {
    val raw = trim()
    val scale = Regex("""(.+?)\s*/\s*10""").matchEntire(raw)
    return comparableMeasure(if (allowPainScale && scale != null) scale.groupValues[1] else raw, pressure = false)
}
