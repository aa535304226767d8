package fr.jaldeza.app

import java.util.Locale

// Kept among the bilan's internal records, so a signature needs no new field and older drafts read as unsigned.
private const val SIGNATURE_KEY = "internal.signature.v1"

/** A drawn signature: its strokes as points of the pad, which the PDF scales into its signature box. */
data class BilanSignature(val signedAt: String, val strokes: List<List<Pair<Float, Float>>>)

/** The signature kept in the bilan, or null while it is unsigned (or its record cannot be read). */
fun bilanSignature(b: BilanData): BilanSignature? {
    val lines = b.dataOrigins?.get(SIGNATURE_KEY)?.lines() ?: return null
    val strokes = lines.drop(1).map { stroke ->
        stroke.split(' ').mapNotNull { point ->
            val xy = point.split(',')
            val x = xy.getOrNull(0)?.toFloatOrNull()
            val y = xy.getOrNull(1)?.toFloatOrNull()
            if (xy.size == 2 && x != null && y != null) x to y else null
        }
    }.filter { it.isNotEmpty() }
    return if (strokes.isEmpty()) null else BilanSignature(lines.first(), strokes)
}

/** The bilan signed with [strokes] now; no stroke removes the signature. */
fun BilanData.withSignature(strokes: List<List<Pair<Float, Float>>>): BilanData {
    val others = dataOrigins.orEmpty() - SIGNATURE_KEY
    val kept = strokes.filter { it.isNotEmpty() }
    if (kept.isEmpty()) return copy(dataOrigins = if (dataOrigins == null) null else others)
    val text = (listOf(currentDateTime()) + kept.map { stroke ->
        stroke.joinToString(" ") { (x, y) -> String.format(Locale.ROOT, "%.1f,%.1f", x, y) }
    }).joinToString("\n")
    return copy(dataOrigins = others + (SIGNATURE_KEY to text))
}
