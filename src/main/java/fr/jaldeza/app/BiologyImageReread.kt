/*
 * Rereads chosen OCR cells of a biology results photo with ML Kit and accepts a new text only when
 * several readings agree. rereadBiologyImageCells finds candidate cells and crops each one.
 * collectBiologyCellImageRead then gathers up to seven enlarged variant readings through its
 * callbacks. confirmedBiologyCellReread decides whether those readings confirm a replacement. All
 * candidates share one 18-second deadline, and the result carries the cells, any notes and one
 * observation per reread cell.
 */
package fr.jaldeza.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.SystemClock
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognizer
import java.util.concurrent.ExecutionException

/**
 * cells keeps the input order and indices, with confirmed texts swapped in; observations holds one
 * entry per cell actually cropped and read.
 */
data class BiologyImageReread(
    val cells: List<MedicalOcrCell>,
    val notes: List<String>,
    val observations: List<BiologyCellImageRead> = emptyList(),
)

/**
 * Matches a plain number: optional sign, digits with optional three-digit groups split by a space,
 * no-break space or narrow no-break space, then an optional decimal part after a dot or comma,
 * e.g. "1 234,5".
 */
private val historyNumber = Regex("""^[+-]?[0-9]+(?:[ \u00A0\u202F][0-9]{3})*(?:[.,][0-9]+)?$""")

// Pour l'historique, n'accepte qu'une relecture qui rétablit le séparateur décimal perdu, avec les mêmes chiffres.
// Exemple : 089 -> 0,89.
fun confirmedBiologyCellReread(
    original: String,
    readings: List<String>,
    historical: Boolean,
): String? {
    /**
     * Needs at least two readings to compare and at most the seven that
     * collectBiologyCellImageRead produces; originals over 100 characters are rejected outright.
     */
    if (readings.size !in 2..7 || original.length > 100) return null
    if (historical) {
        // The original must be a bare number with no separator, since this branch only restores a
        // lost decimal separator.
        if (!historyNumber.matches(original.trim()) || original.any { it == '.' || it == ',' }) return null
        val usable = readings.map { it.trim() }.filter { historyNumber.matches(it) }
        // Readings that are not plain numbers are dropped, but every remaining one must give the
        // same key, so "0,89" and "0.89" agree while "0,89" and "8,9" reject.
        if (usable.size < 2 || usable.map { bloodReadKey(it) }.distinct().size != 1) return null
        val decimal = usable.first()
        if (decimal.none { it == '.' || it == ',' }) return null
        val decimalDigits = decimal.filter { !it.isWhitespace() && it != '.' && it != ',' }
        val originalDigits = original.filter { !it.isWhitespace() }
        // Trace: original "089", readings "0,89" and "0.89": the first keeps its separator, its
        // digits "089" equal the original's, so "0,89" is returned.
        return decimal.takeIf { decimalDigits == originalDigits }
    }

    // Une valeur lue sans unité peut retrouver son unité si au moins deux lectures concordent
    // sur la même valeur, la même unité et le même signalement du laboratoire.
    val originalBlood = parseBiologyDocumentResult("Hémoglobine $original", true) ?: return null
    /**
     * Only a value that has no unit is a candidate for unit recovery.
     */
    if (originalBlood.value.isBlank() || originalBlood.unit.isNotBlank()) return null
    val parsed = readings.map { it.trim() }.mapNotNull { reading ->
        parseBiologyDocumentResult("Hémoglobine $reading", true)?.takeIf { it.value.isNotBlank() }?.let { reading to it }
    }
    /**
     * Any parsed reading whose value key differs from the original's vetoes the correction, so a
     * unit can be added but the number cannot change.
     */
    if (parsed.any { bloodReadKey(it.second.value) != bloodReadKey(originalBlood.value) }) return null
    /**
     * A reading counts only if it adds nothing but a unit: no leftover text, reference or previous
     * result, and the same laboratory flag.
     */
    val usableUnits = parsed.filter {
        it.second.unit.isNotBlank() &&
            it.second.remainingText.isBlank() &&
            it.second.reference.isBlank() &&
            it.second.previousText.isBlank() &&
            it.second.laboratoryFlag == originalBlood.laboratoryFlag
    }
    if (usableUnits.size < 2 || usableUnits.map { bloodReadKey(it.second.unit) }.distinct().size != 1) return null
    /**
     * Returns the first usable reading as read. Example: original "13,2" with readings "13,2 g/dL"
     * and "13.2 g/dL" share value key "13.2" and unit key "g/dL", giving "13,2 g/dL".
     */
    return usableUnits.first().first
}

// Lit jusqu'à sept variantes ; une relecture interrompue ne propose aucune correction.
fun collectBiologyCellImageRead(
    original: String,
    historical: Boolean,
    canReadNext: () -> Boolean,
    readVariant: (Int) -> String?,
): BiologyCellImageRead {
    val readings = mutableListOf<String>()
    for (variant in 0..6) {
        // Stopping early keeps the readings gathered so far but never confirms, since confirmation
        // runs only after all seven variants.
        if (!canReadNext()) return BiologyCellImageRead(original, readings.toList(), null)
        // A null reading also ends this cell's reads without a correction.
        val reading = readVariant(variant) ?: return BiologyCellImageRead(original, readings.toList(), null)
        readings += reading
    }
    return BiologyCellImageRead(original, readings.toList(), confirmedBiologyCellReread(original, readings, historical))
}

/**
 * Normalises text for comparison only: no whitespace, comma to dot, superscript three to 3, Greek
 * mu to micro sign and leading umol/ to µmol/, so "10 ³/µL" and "10³/μL" both give "103/µL".
 */
private fun bloodReadKey(value: String): String = value
    .replace(Regex("\\s+"), "")
    .replace(',', '.')
    .replace('\u00b3', '3')
    .replace('\u03bc', '\u00b5')
    .replace(Regex("^umol/", RegexOption.IGNORE_CASE), "\u00b5mol/")

// Relit sur la photo les nombres d'historique sans décimale et les valeurs sans unité de la colonne des résultats.
fun rereadBiologyImageCells(
    bitmap: Bitmap,
    raw: String,
    cells: List<MedicalOcrCell>,
    recognizer: TextRecognizer,
): BiologyImageReread {
    // Without a reconstructable table the cells come back untouched, with no notes.
    reconstructBiologyTable(raw, cells) ?: return BiologyImageReread(cells, emptyList())
    val cleaned = cells.toMutableList()
    // Result cells parse to a value followed by a unit or by letters; they locate the result
    // column.
    val results = cells.filter { parseBiologyDocumentResult("Hémoglobine ${it.text}", true)?.let { parsed ->
        parsed.value.isNotBlank() && (parsed.unit.isNotBlank() || parsed.remainingText.any(Char::isLetter))
    } ?: false }
    // With fewer than three result cells the column position is not estimated.
    if (results.size < 3) return BiologyImageReread(cells, emptyList())
    // Median left edge and median height, at least 8 px, set the column and row scale; with 5
    // result cells, index 2 of each sorted list is taken.
    val resultLeft = results.map { it.left }.sorted()[results.size / 2]
    val rowHeight = results.map { it.height }.sorted()[results.size / 2].coerceAtLeast(8)
    val candidates = cells.withIndex().mapNotNull { (index, cell) ->
        val trimmed = cell.text.trim()
        // Far-right bare whole numbers are history values that may have lost a decimal separator;
        // with resultLeft 300 and rowHeight 20, left must exceed 380.
        val artifact = cell.left > resultLeft + rowHeight * 4 && historyNumber.matches(trimmed) && cell.text.none { it == '.' || it == ',' }
        // Cells within 2.5 row heights of the result column, with a value, no unit and trailing
        // letters, may hide a misread unit; with the numbers above, left 250 to 350.
        val hole = if (kotlin.math.abs(cell.left - resultLeft) <= rowHeight * 2.5) {
            parseBiologyDocumentResult("Hémoglobine ${cell.text}", true)?.let {
                it.value.isNotBlank() && it.unit.isBlank() && it.remainingText.any(Char::isLetter)
            } ?: false
        } else false
        if (artifact || hole) index to artifact else null
    }.sortedWith(compareBy<Pair<Int, Boolean>> { it.second }.thenBy { cells[it.first].top }).take(36)
    // One 18-second budget covers all cells; both the loop and each cell's variant reads check it.
    val deadline = SystemClock.elapsedRealtime() + 18_000L
    val notes = mutableListOf<String>()
    val visualChecks = mutableListOf<BiologyCellImageRead>()
    for ((index, historical) in candidates) {
        if (SystemClock.elapsedRealtime() > deadline) break
        val cell = cells[index]
        val pad = Math.max(4, cell.height / 2)
        // Le recadrage s'arrête à mi-chemin des lignes voisines de la même colonne.
        val up = cells.filter { it !== cell && kotlin.math.abs(it.left - cell.left) <= rowHeight * 2.5 &&
            it.text.trim().firstOrNull()?.isDigit() == true }.filter { it.y < cell.y }.maxByOrNull { it.y }
        val down = cells.filter { it !== cell && kotlin.math.abs(it.left - cell.left) <= rowHeight * 2.5 &&
            it.text.trim().firstOrNull()?.isDigit() == true }.filter { it.y > cell.y }.minByOrNull { it.y }
        val x0 = Math.max(0, cell.left - pad)
        // Example: cell y 200 with the nearest digit-led neighbour above at y 170 gives a top no
        // higher than 185.
        val y0 = Math.max(Math.max(0, cell.top - pad), (up?.let { (it.y + cell.y) / 2 } ?: 0).toInt())
        val x1 = Math.min(bitmap.width, cell.right + pad)
        val y1 = Math.min(Math.min(bitmap.height, cell.bottom + pad), (down?.let { (it.y + cell.y) / 2 } ?: bitmap.height).toInt())
        // A crop clamped to nothing is skipped with no note or observation.
        if (x1 <= x0 || y1 <= y0) continue
        val crop = Bitmap.createBitmap(bitmap, x0, y0, x1 - x0, y1 - y0)
        val visualCheck = try {
            collectBiologyCellImageRead(cell.text, historical, { SystemClock.elapsedRealtime() <= deadline }) { variant ->
            val targetHeight = if (variant == 0) 80f else if (variant == 2) 96f else 104f
            val scale = Math.max(if (variant == 0) 3f else 4f, targetHeight / crop.height).coerceAtMost(1800f / crop.width)
            val scaled = Bitmap.createScaledBitmap(crop, Math.max(1, (crop.width * scale).toInt()), Math.max(1, (crop.height * scale).toInt()), true)
            // A 32 px white margin surrounds the enlarged crop on every side.
            val out = Bitmap.createBitmap(scaled.width + 64, scaled.height + 64, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            canvas.drawColor(Color.WHITE)
            // Variants 3 to 6 tilt the drawing by 4, -4, 8 and -8 degrees about the centre; 0 to 2
            // stay straight.
            canvas.rotate(when (variant) { 3 -> 4f; 4 -> -4f; 5 -> 8f; 6 -> -8f; else -> 0f }, out.width / 2f, out.height / 2f)
            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            if (variant == 2) {
                // Variant 2 turns grey, then postConcat applies after it a 1.1 gain and a -20
                // offset on each colour channel, raising contrast.
                val matrix = ColorMatrix().apply { setSaturation(0f) }
                ColorMatrix(
                    floatArrayOf(1.1f, 0f, 0f, 0f, -20f, 0f, 1.1f, 0f, 0f, -20f, 0f, 0f, 1.1f, 0f, -20f, 0f, 0f, 0f, 1f, 0f),
                ).also(matrix::postConcat)
                paint.colorFilter = ColorMatrixColorFilter(matrix)
            }
            canvas.drawBitmap(scaled, 32f, 32f, paint)
            try {
                // Tasks.await blocks the calling thread until recognition finishes, so this must
                // run off the main thread; whitespace is collapsed to single spaces.
                Tasks.await(recognizer.process(InputImage.fromBitmap(out, 0))).text
                    .replace(Regex("\\s+"), " ").trim()
            } catch (_: ExecutionException) {
                null
            } finally {
                if (out !== scaled) out.recycle()
                if (scaled !== crop) scaled.recycle()
            }
            }
        } finally {
            // The crop is recycled even when a read throws.
            crop.recycle()
        }
        visualChecks += visualCheck
        // At most one incomplete-reread note is added, however many cells were cut short.
        if (visualCheck.readings.size < 7 && notes.none { it.startsWith("Relecture incomplète") }) {
            notes += "Relecture incomplète : les cellules concernées restent à vérifier sur la photo."
        }
        visualCheck.corrected?.let { reread ->
            cleaned[index] = cell.copy(text = reread)
            notes += "Cellule relue sur la photo : « ${cell.text} » → « $reread » (au moins deux lectures concordantes, toutes les variantes examinées)."
        }
    }
    return BiologyImageReread(cleaned, notes, visualChecks)
}
