/*
 * Cross-checks the mg amount on uncertain handwritten medication lines against a second optical
 * reading of the same line. visualHandwritingNumeralRequests picks the lines to check. An optical
 * reading is used only when its name key matches its own line clearly better than any other line.
 * It then either replaces a differing number or only flags a unit or decimal mismatch.
 * reconcileVisualHandwritingUnits first lets a supplementary reading that rereads mg with the same
 * number stand in for the original, then runs the numeric pass. Notices are appended to
 * uncertaintyReason rather than replacing it.
 */
package fr.jaldeza.app

import java.math.BigDecimal

/**
 * Matches a number directly followed by mg, such as "2,5 mg" or "500mg". The lookbehind stops a
 * match from starting inside a word or another number, so "x500mg" gives no match.
 */
private val visualMgAmount = Regex("""(?<![\p{L}\d.,])([0-9]+(?:[.,][0-9]+)?)\s*mg\b""", RegexOption.IGNORE_CASE)
/**
 * A looser number pattern for optical readings. It allows spaces after the separator ("2, 5") and
 * accepts a number followed by whitespace, the end of text, or a word mg, mq, ms, my or m9.
 */
private val opticalAmount =
    Regex("""(?<![\p{L}\d.,])([0-9]+(?:[.,]\s*[0-9]+)?)(?=\s|$|m[gqsy9]\b)""", RegexOption.IGNORE_CASE)
/**
 * Units that conflict with mg. The candidate unit is lowercased before the lookup, so a read "KG"
 * matches "kg".
 */
private val conflictingMgUnits = setOf(
    "g", "kg", "ng", "pg", "ml", "cl", "dl", "l", "ug", "\u00b5g", "\u03bcg", "mcg",
    "ui", "iu", "mol", "meq", "h", "min", "sec", "s", "j", "an", "ans"
)

/**
 * Lignes incertaines et modifiables portant une seule dose en mg, dont le nom
 * lu dans le catalogue déclenche une notice de dose.
 */
fun visualHandwritingNumeralRequests(
    entries: List<MedicalDocumentEntry>,
    catalog: HandwritingNameIndex
): Set<Int> = entries.indices.filter { index ->
    val entry = entries[index]
    // A line qualifies only with exactly one mg amount, so a line with two strengths is skipped.
    // Its catalog name must also produce a dose notice.
    entry.uncertain && handwritingMedicationFieldsEditable(entry) &&
        visualMgAmount.findAll(entry.text).count() == 1 &&
        literalHandwritingName(entry.text, catalog)?.let { name ->
            handwritingDoseCatalogNotice(entry.text, name) != null
        } == true
}.toSet()

/** Lignes demandées dont la dose en mg contient une virgule ou un point. */
fun visualHandwritingFractionalRows(
    entries: List<MedicalDocumentEntry>,
    requested: Set<Int>
): Set<Int> = requested.filterTo(mutableSetOf()) { index ->
    visualMgAmount.find(entries[index].text)?.groupValues?.get(1)?.any { it == '.' || it == ',' } == true
}

/**
 * Lignes dont la seconde lecture, alignée sur le même nom, porte une unité
 * incompatible avec les mg de la première lecture.
 */
fun visualHandwritingUnitRequests(
    primary: List<MedicalDocumentEntry>,
    readings: Map<Int, String>,
    catalog: HandwritingNameIndex
): Set<Int> = visualHandwritingNumeralRequests(primary, catalog).filter { index ->
    val reading = readings[index]
    // Readings are ignored if they are longer than 4,000 characters, span several lines, need full
    // review, or do not align uniquely with this line's name.
    if (reading == null || reading.length > 4_000 || reading.contains('\n') || reading.contains('\r') ||
        requiresFullHandwritingTextReview(reading) || !uniquelyAlignedVisualName(index, reading, primary)
    ) return@filter false
    // Only the token right after the first number counts. A reading with no such token is not a
    // unit request.
    val unit = opticalUnit(reading)?.lowercase() ?: return@filter false
    unit in conflictingMgUnits
}.toSet()

/** Distance de Levenshtein entre deux clés de nom. */
private fun visualEditDistance(a: String, b: String): Int {
    // Two-row Levenshtein. previous holds the distances from the processed prefix of a to each
    // prefix of b, and starts at 0..b.length, the cost of inserting j characters.
    var previous = IntArray(b.length + 1) { it }
    a.forEachIndexed { i, left ->
        val current = IntArray(b.length + 1)
        // The cost of deleting the first i+1 characters of a to reach an empty prefix of b.
        current[0] = i + 1
        b.forEachIndexed { j, right ->
            current[j + 1] = minOf(current[j] + 1, previous[j + 1] + 1, previous[j] + if (left == right) 0 else 1)
        }
        previous = current
    }
    // After the last row, the final cell is the full distance. For "kitten" against "sitting" it
    // is 3, and with an empty a it is b.length.
    return previous.last()
}

/**
 * La lecture doit ressembler au nom de sa propre ligne (score >= 0,72) et
 * dépasser d'au moins 0,15 le score de toutes les autres lignes.
 */
private fun uniquelyAlignedVisualName(index: Int, text: String, primary: List<MedicalDocumentEntry>): Boolean {
    // A reading with no name key never aligns.
    val readKey = handwritingReadNameKey(text) ?: return false
    if (readKey.length !in 4..40) return false
    // Similarity is 1 minus the distance over the longer key: a 10-character key at distance 2
    // scores 0.8. Entries with no key score 0, including this line itself, which then fails.
    val scores = primary.map { entry ->
        val entryKey = handwritingReadNameKey(entry.text).orEmpty()
        if (entryKey.isEmpty()) 0.0
        else 1.0 - visualEditDistance(readKey, entryKey).toDouble() / maxOf(readKey.length, entryKey.length)
    }
    val score = scores[index]
    // With its own score at 0.8, every other line must score at most 0.65. A near-tie, or another
    // line with the same name, blocks the match.
    return score >= 0.72 && scores.indices.all { it == index || scores[it] <= score - 0.15 }
}

/**
 * Marks the entry uncertain and appends the reason and the first 500 characters of the reading,
 * dropping blank and identical pieces.
 */
private fun discordantEntry(entry: MedicalDocumentEntry, secondReading: String, reason: String) = entry.copy(
    uncertain = true,
    uncertaintyReason = listOf(entry.uncertaintyReason, reason, "Seconde lecture optique : « ${secondReading.take(500)} ». Comparer à la photo.")
        .filter { it.isNotBlank() }.distinct().joinToString(" ")
)

/**
 * Compare le nombre de mg de la première lecture à celui de la seconde lecture
 * optique. Un nombre différent est repris de la seconde lecture et signalé ;
 * une unité ou une décimale discordante est seulement signalée.
 */
fun reconcileVisualHandwritingNumerals(
    primary: List<MedicalDocumentEntry>,
    lineCount: Int,
    opticalReadings: Map<Int, String>,
    catalog: HandwritingNameIndex
): List<MedicalDocumentEntry> {
    // The whole batch is returned unchanged unless the line count matches, there are 1 to 20
    // lines, every reading index exists and every line is an uncertain medication.
    if (lineCount != primary.size || primary.size !in 1..20 ||
        opticalReadings.keys.any { it !in primary.indices } ||
        primary.any { it.category != MedicalDocumentCategory.MEDICATION || !it.uncertain }
    ) return primary
    val requested = visualHandwritingNumeralRequests(primary, catalog)
    return primary.mapIndexed { index, entry ->
        val reading = opticalReadings[index]
        if (index !in requested || reading == null || reading.length > 4_000 ||
            reading.contains('\n') || reading.contains('\r') ||
            !uniquelyAlignedVisualName(index, reading, primary)
        ) return@mapIndexed entry
        val primaryAmount = visualMgAmount.find(entry.text) ?: return@mapIndexed entry
        val opticalAmount = opticalAmount.find(reading) ?: return@mapIndexed entry
        // The unit is the 1 to 3 character token after the first optical number, such as "kg" in
        // "Name 2 kg". The trim lets "2   mg" still yield "mg".
        val afterAmount = reading.substring(opticalAmount.range.last + 1).trimStart()
        val opticalUnit = Regex("""^[\p{L}\u00b5\u03bc][\p{L}0-9\u00b5\u03bc]{0,2}(?=\s|$)""").find(afterAmount)?.value
        // The number must be the first digits in the reading. It must also follow some letters and
        // none of the posology words, so a count or frequency is not taken as the dose.
        val noDigitBeforeName = reading.substring(0, opticalAmount.range.first).none(Char::isDigit)
        val hasPrescriptionText = reading.substring(0, opticalAmount.range.first)
            .any { it.isLetter() } &&
            !Regex("""\b(?:par|jour|fois|matin|midi|soir)\b""", RegexOption.IGNORE_CASE)
                .containsMatchIn(reading.substring(0, opticalAmount.range.first))
        // A number at the very end of the reading has no unit token, so the entry stays as it is.
        if (!noDigitBeforeName || !hasPrescriptionText ||
            opticalUnit == null ||
            opticalUnit.lowercase() in setOf("par", "jour", "fois") || requiresFullHandwritingTextReview(reading)
        ) return@mapIndexed entry
        // A conflicting unit is only flagged, and the mg number in the text is kept.
        if (opticalUnit.lowercase() in conflictingMgUnits) return@mapIndexed discordantEntry(
            entry,
            reading,
            "Unités discordantes : mg dans la première lecture, ${opticalUnit} dans la seconde. Aucun nombre remplacé."
        )
        // Spaces inside the number are dropped, so "2, 5" becomes "2,5" and keeps the separator
        // that was read.
        val opticalValue = opticalAmount.groupValues[1].replace(Regex("\\s+"), "")
        val opticalDecimal = opticalValue.any { it == '.' || it == ',' }
        val primaryDecimal = primaryAmount.groupValues[1].any { it == '.' || it == ',' }
        // Both readings must agree on having a separator. "25" against "2,5" is flagged without
        // changing any digits.
        if (opticalDecimal != primaryDecimal) return@mapIndexed discordantEntry(
            entry,
            reading,
            "Virgule ou point décimal discordant entre les lectures. Aucun chiffre ajouté ni supprimé."
        )
        // The comma becomes a point for BigDecimal. An unparsable value leaves the entry
        // unchanged.
        val after = runCatching { BigDecimal(opticalValue.replace(',', '.')) }.getOrNull()
            ?: return@mapIndexed entry
        val before = runCatching { BigDecimal(primaryAmount.groupValues[1].replace(',', '.')) }.getOrNull()
        // compareTo ignores scale, so "2,5" and "2.50" count as equal. "500" against "1000"
        // replaces only the matched digits with "1000", keeping "mg" and the rest of the text.
        if (before != null && after.compareTo(before) != 0) {
            val amountGroup = primaryAmount.groups[1] ?: return@mapIndexed entry
            return@mapIndexed entry.copy(
                text = entry.text.replaceRange(amountGroup.range, opticalValue),
                // Le nombre change : les champs de dose sont vidés.
                dose = "", frequency = "", duration = "",
                uncertain = true,
                uncertaintyReason = entry.uncertaintyReason +
                    " Lectures numériques discordantes : « ${primaryAmount.groupValues[1]} » puis « $opticalValue ». " +
                    "Seconde lecture optique : « ${reading.take(500)} ». " +
                    "Le nombre de la seconde lecture reste à contrôler sur la photo ; " +
                    "l’unité n’est pas validée."
            )
        }
        entry
    }
}

/**
 * Parses the first optical number with spaces dropped and the comma mapped to a point. It returns
 * null when there is no number or it cannot be parsed.
 */
private fun opticalNumber(text: String): BigDecimal? {
    val amount = opticalAmount.find(text) ?: return null
    val value = amount.groupValues[1].replace(Regex("\\s+"), "").replace(',', '.')
    return runCatching { BigDecimal(value) }.getOrNull()
}

/**
 * Returns the 1 to 3 character token right after the first optical number, or null.
 */
private fun opticalUnit(text: String): String? {
    val amount = opticalAmount.find(text) ?: return null
    return Regex("""^[\p{L}\u00b5\u03bc][\p{L}0-9\u00b5\u03bc]{0,2}(?=\s|$)""")
        .find(text.substring(amount.range.last + 1).trimStart())?.value
}

/**
 * Relit l'unité des lignes dont la seconde lecture contredisait les mg. Si la
 * lecture supplémentaire relit mg avec le même nombre, elle remplace la seconde
 * lecture avant la comparaison des nombres ; une note est ajoutée dans tous les cas.
 */
fun reconcileVisualHandwritingUnits(
    primary: List<MedicalDocumentEntry>,
    lineCount: Int,
    readings: Map<Int, String>,
    supplementary: Map<Int, String>,
    catalog: HandwritingNameIndex
): List<MedicalDocumentEntry> {
    // The same batch guards as the numeric pass, also covering the supplementary indices.
    if (lineCount != primary.size || primary.size !in 1..20 ||
        (readings.keys + supplementary.keys).any { it !in primary.indices } ||
        primary.any { it.category != MedicalDocumentCategory.MEDICATION || !it.uncertain }
    ) return primary
    val requested = visualHandwritingUnitRequests(primary, readings, catalog)
    // Starts from all readings. A line's reading is swapped only when its supplementary reading
    // confirms mg with the same number.
    val accepted = readings.toMutableMap()
    val notices = mutableMapOf<Int, String>()
    requested.forEach { index ->
        val reading = supplementary[index] ?: return@forEach
        // The supplementary reading must pass the same shape and alignment checks. It must also
        // read mg and resolve to the same catalog name as the primary line, where both being null
        // counts as the same.
        if (reading.length > 4_000 || reading.contains('\n') || reading.contains('\r') ||
            requiresFullHandwritingTextReview(reading) ||
            !uniquelyAlignedVisualName(index, reading, primary) ||
            !opticalUnit(reading).equals("mg", ignoreCase = true) ||
            literalHandwritingName(reading, catalog)?.name !=
                literalHandwritingName(primary[index].text, catalog)?.name
        ) return@forEach
        // getValue cannot fail here, because every requested line has a reading.
        val before = opticalNumber(readings.getValue(index))
        val after = opticalNumber(reading)
        val same = before != null && after != null && before.compareTo(after) == 0
        // With the reading "Name 5 kg" and the supplementary "Name 5 mg", the mg reading goes
        // forward and 5 is compared to the primary amount. With "Name 50 mg", the kg reading stays
        // and can then be flagged as a unit mismatch.
        if (same) accepted[index] = reading
        notices[index] = "Lecture supplémentaire de l’unité : « ${readings.getValue(index).take(500)} » puis « ${reading.take(500)} ». " +
            (if (same) "Nombre concordant et mg relu ; proposition à comparer à la photo."
             else "Nombres discordants : aucun dosage remplacé.")
    }
    // The numeric pass runs over all lines with the accepted readings. The unit notices are
    // appended afterwards, so they follow any reason that pass added.
    val numeric = reconcileVisualHandwritingNumerals(primary, lineCount, accepted, catalog)
    return numeric.mapIndexed { index, entry ->
        val notice = notices[index] ?: return@mapIndexed entry
        entry.copy(
            uncertaintyReason = listOf(entry.uncertaintyReason, notice).filter { it.isNotBlank() }.joinToString(" ")
        )
    }
}
