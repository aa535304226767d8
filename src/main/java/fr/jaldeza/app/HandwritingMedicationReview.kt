/*
 * Indexes catalog medication names by a folded key of their leading word, then uses that index to
 * suggest catalog names for one handwritten medication line, to flag doses absent from catalog
 * presentations, and to rewrite the name or dose part of an entry. The name is located by
 * handwritingHeadSpan, normalized by hintKey, and the dose is located by the handwrittenDose
 * pattern. Lines with several doses or lines, ranges, operators or multipliers go to full-text
 * review and never get hints or field edits.
 */
package fr.jaldeza.app

import java.math.BigDecimal
import java.text.Normalizer
import java.util.Locale

/**
 * Lowercases with the French locale, splits accents off with NFD, drops the combining marks, then
 * keeps only a–z, so "Acide Folique" gives "acidefolique" and "Paracétamol" gives "paracetamol";
 * digits and spaces vanish too.
 */
private fun hintKey(text: String): String =
    Normalizer.normalize(text.lowercase(Locale.FRANCE), Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .replace("[^a-z]".toRegex(), "")

/**
 * Keys too generic to identify a medication: they are never indexed and never produce hints.
 */
private val nonSpecificHeads = setOf(
    "sodium", "potassium", "calcium", "magnesium", "chlorure", "sulfate", "vitamine", "insuline", "solution"
)
/**
 * Words that may precede the name and are skipped when locating it; they are compared after
 * hintKey, so "Comprimés" matches.
 */
private val leadingForms = setOf("patch", "comprime", "comprimes", "gelule", "gelules", "sirop", "traitement")
private val headWords = Regex("""[\p{L}][\p{L}0-9'’.-]*""")
/**
 * A number with optional thousands groups (space, no-break or narrow no-break space), an optional
 * dot or comma decimal, then a unit or a percent sign, e.g. "1 000 mg", "2,5 ml" or "0,9%"; the
 * unit must end at a word boundary or before a multiplier such as "2x".
 */
private val handwrittenDose = Regex(
    """\b[0-9]+(?:[ \u00A0\u202F][0-9]{3})*(?:[.,][0-9]+)?\s*(?:(?:mg|my|g|mcg|µg|μg|ug|ml|ui)(?=\b|[0-9]+\s*[x×])|%(?!\w))""",
    RegexOption.IGNORE_CASE
)

/**
 * Keeps the name text before its first digit, skips combinations containing '/' or '+', and keys
 * the first word, or the first two after "acide". For example, "DOLIPRANE 500 mg" gives key
 * "doliprane". Entries sharing a key keep the first head spelling as display name and collect
 * every full name as presentations.
 */
fun handwritingMedicationNameIndex(catalog: List<CatalogMedication>): HandwritingNameIndex {
    val names = mutableMapOf<String, Pair<String, MutableList<String>>>()
    catalog.forEach { medication ->
        val base = medication.name.takeWhile { !it.isDigit() }
        if ('/' in base || '+' in base) return@forEach
        val words = headWords.findAll(base).map { it.value }.toList()
        if (words.isEmpty()) return@forEach
        val count = if (hintKey(words[0]) == "acide") 2 else 1
        val head = words.take(count).joinToString(" ")
        val key = hintKey(head)
        // Keys shorter than six letters, generic keys, and "acide" with no following word are left
        // out of the index.
        if (key.length < 6 || key in nonSpecificHeads || key == "acide") return@forEach
        names.getOrPut(key) { head to mutableListOf() }.second += medication.name
    }
    return HandwritingNameIndex(names.mapValues { (_, value) -> value.first to value.second.distinct() })
}

// Span of the medication name: leading form words are skipped, "acide" takes the following word too.
private fun handwritingHeadSpan(text: String): IntRange? {
    // Returns a character range into the original text, or null when no word remains after the
    // form words or when "acide" has no following word.
    val words = headWords.findAll(text).toList().dropWhile { hintKey(it.value) in leadingForms }
    val first = words.firstOrNull() ?: return null
    val last = if (hintKey(first.value) == "acide") words.getOrNull(1) ?: return null else first
    return first.range.first..last.range.last
}

/**
 * Exact lookup with 0 edits, used only when the name span holds no digit, since words may contain
 * digits after their first letter.
 */
fun literalHandwritingName(text: String, index: HandwritingNameIndex): HandwritingNameHint? =
    handwritingHeadSpan(text)?.takeIf { span -> text.substring(span).none(Char::isDigit) }?.let { span ->
        index.names[hintKey(text.substring(span))]?.let { HandwritingNameHint(it.first, 0, it.second) }
    }

fun handwritingReadNameKey(text: String): String? =
    handwritingHeadSpan(text)?.let { span -> hintKey(text.substring(span)) }

// Levenshtein edit distance between the two keys.
private fun nameEdits(a: String, b: String): Int {
    // Two-row dynamic programming, where row[j] is the distance from the current prefix of a to
    // the first j letters of b; for example, "doliprane" against "doliprame" gives 1.
    var row = IntArray(b.length + 1) { it }
    a.forEachIndexed { i, ca ->
        val next = IntArray(b.length + 1)
        next[0] = i + 1
        b.forEachIndexed { j, cb -> next[j + 1] = minOf(next[j] + 1, row[j + 1] + 1, row[j] + if (ca == cb) 0 else 1) }
        row = next
    }
    return row.last()
}

fun hasMultipleHandwritingDoses(text: String): Boolean =
    handwrittenDose.findAll(text).take(2).count() > 1

/**
 * Triggers on two doses, two non-blank lines, separator symbols, "et"/"ou", ranges such as "1-2"
 * or "1 à 2", multipliers such as "2x", exponents such as "1e3", or a leading minus before a
 * number.
 */
fun requiresFullHandwritingTextReview(text: String): Boolean =
    hasMultipleHandwritingDoses(text) || text.lineSequence().count { it.isNotBlank() } > 1 ||
        text.any { it in "/+;<>≤≥" } || text.contains(
            Regex("""\b(?:et|ou)\b|\d\s*[-–àa]\s*\d|(?:\d\s*[x×]|[x×]\s*\d)|\d\s*[eE][+-]?\s*\d|(?:^|\s)[-−]\s*\d""", RegexOption.IGNORE_CASE)
        )

private fun hasSimpleHandwritingDoseSource(text: String): Boolean {
    if (requiresFullHandwritingTextReview(text)) return false
    val match = handwrittenDose.find(text) ?: return false
    // Rejects a standalone number before the dose, as in "2 Doliprane 500 mg"; the lookbehind
    // ignores digits inside a word such as "B12".
    return !"(?<![\\p{L}\\p{N}])\\d".toRegex().containsMatchIn(text.substring(0, match.range.first))
}

fun handwritingMedicationFieldsEditable(entry: MedicalDocumentEntry): Boolean =
    entry.category == MedicalDocumentCategory.MEDICATION &&
        hasSimpleHandwritingDoseSource(entry.sourceQuote) &&
        !requiresFullHandwritingTextReview(entry.text)

fun handwritingNameHints(text: String, index: HandwritingNameIndex): List<HandwritingNameHint> {
    // The length cap bounds the edit-distance work, which runs once per index key.
    if (text.length > 4000 || !hasSimpleHandwritingDoseSource(text)) return emptyList()
    val head = handwritingHeadSpan(text)?.let { hintKey(text.substring(it)) } ?: return emptyList()
    // Allows two edits for keys of 11 or more letters and one edit for 6 to 10 letters; heads
    // outside 6..40 letters or in the generic set get no hints.
    val maxEdits = when {
        head.length !in 6..40 || head in nonSpecificHeads -> return emptyList()
        head.length >= 11 -> 2
        else -> 1
    }
    // The length-difference check skips keys that cannot be within maxEdits, since the distance is
    // at least that difference; at most three hits are kept, ordered by edits and then by name.
    val hits = index.names.mapNotNull { (key, value) ->
        if (kotlin.math.abs(key.length - head.length) > maxEdits) null
        else nameEdits(head, key).takeIf { it <= maxEdits }?.let { HandwritingNameHint(value.first, it, value.second) }
    }.sortedWith(compareBy<HandwritingNameHint> { it.edits }.thenBy { it.name }).take(3)
    if (hits.isNotEmpty()) return hits
    if (head.length !in 6..10) return emptyList()
    // Short names: a single catalog name sharing the first three letters at exactly two edits.
    return index.names.mapNotNull { (key, value) ->
        if (!key.startsWith(head.take(3)) || kotlin.math.abs(key.length - head.length) > 2) {
            return@mapNotNull null
        }
        nameEdits(head, key).takeIf { it == 2 }?.let { HandwritingNameHint(value.first, it, value.second) }
    }.singleOrNull()?.let(::listOf).orEmpty()
}

fun handwritingDoseCatalogNotice(
    text: String,
    hint: HandwritingNameHint
): String? {
    val match = handwrittenDose.find(text) ?: return null
    // A "my" unit always produces this warning, before any catalog comparison.
    if (match.value.endsWith("my", true)) return "Unité lue « my » : vérifiez le nombre et l’unité sur la photo."
    // Folds a dose to a comparable form: "2,50 mg" becomes "2.5mg" and "1 000 mg" becomes
    // "1000mg"; when the number cannot be parsed, the lowercased text is kept.
    fun canonical(dose: String): String {
        val lower = dose.lowercase(Locale.FRANCE).replace(',', '.').replace("[\\s\\u00A0\\u202F]+".toRegex(), "")
        val parts = Regex("""([0-9]+(?:\.[0-9]+)?)(.*)""").matchEntire(lower) ?: return lower
        return runCatching {
            BigDecimal(parts.groupValues[1]).stripTrailingZeros().toPlainString() + parts.groupValues[2]
        }.getOrDefault(lower)
    }
    val source = canonical(match.value)
    val catalogDoses = hint.presentations.flatMap { presentation ->
        handwrittenDose.findAll(presentation).map { dose -> canonical(dose.value) }
    }.toSet()
    // Gives no notice when no catalog name carries a dose or when the read dose matches one of
    // them.
    return if (catalogDoses.isEmpty() || source in catalogDoses) null
    else "Dosage lu « ${match.value} » non repéré dans les noms des spécialités de ce catalogue pour ${hint.name}. Vérifiez la photo ; cela ne permet pas de déduire une correction."
}

fun editHandwritingMedication(
    entry: MedicalDocumentEntry,
    field: Int,
    value: String
): MedicalDocumentEntry {
    // Field 0 edits the name and field 1 edits the dose; any other field, or an entry that is not
    // editable, comes back unchanged, and the value is capped at 500 characters.
    if (!handwritingMedicationFieldsEditable(entry) || field !in 0..1) return entry
    val clean = value.take(500)
    var text = entry.text
    when (field) {
        0 -> {
            val head = handwritingHeadSpan(text)
            val firstDigit = handwrittenDose.find(text)?.range?.first
            val functionalOpening = setOf("le", "la", "les", "au", "matin", "midi", "soir", "par", "fois", "jour")
            // In-place replacement requires a real name span: not a functional word such as
            // "matin", starting before the dose, with no digit ahead of it.
            if (head != null && hintKey(text.substring(head)) !in functionalOpening &&
                (firstDigit == null || firstDigit > head.first) &&
                text.substring(0, head.first).none(Char::isDigit)
            ) {
            // When the stored name appears literally at the span start, exactly its length is
            // replaced, which may cover several words.
            val storedNameAtSpan = entry.medicationName.isNotBlank() &&
                text.regionMatches(head.first, entry.medicationName, 0, entry.medicationName.length, ignoreCase = true)
            var end = if (storedNameAtSpan) {
                head.first + entry.medicationName.length
            } else {
                head.last + 1
            }
            // With a dose after the name, the replacement reaches up to the dose but stops before
            // a release qualifier: in "Doliprane LP 500 mg" only "Doliprane" is replaced, and " LP
            // 500 mg" stays.
            if (firstDigit != null && firstDigit > head.first) {
                val afterName = text.substring(head.first, firstDigit).trimEnd()
                val releaseQualifier = Regex(
                    """\b(?:l\.?p\.?|retard|lib[ée]ration prolong[ée]e|gastro.?r[ée]sistant|non substituable)\b""",
                    RegexOption.IGNORE_CASE
                ).find(afterName)
                end = head.first + (releaseQualifier?.range?.first ?: afterName.length)
                while (end > head.first && text[end - 1].isWhitespace()) end--
            }
                text = text.replaceRange(
                    head.first,
                    end,
                    clean + if (end == head.first && clean.isNotBlank()) " " else ""
                )
                return entry.copy(text = text.trim(), medicationName = clean)
            }
            // Without a usable name span, the name is inserted before the dose, else before the
            // first digit, else at the span or at the start; a blank value leaves the text
            // unchanged but clears medicationName.
            if (clean.isNotBlank()) {
                val insertion = firstDigit
                    ?: text.indexOfFirst(Char::isDigit).takeIf { it >= 0 }
                    ?: head?.first
                    ?: 0
                text = text.substring(0, insertion) + clean + " " + text.substring(insertion)
            }
            return entry.copy(text = text.trim(), medicationName = clean)
        }
        1 -> {
            val searchStart = handwritingHeadSpan(text)?.last?.plus(1) ?: 0
            // Prefers the stored dose string found after the name; if it is absent, the first
            // pattern dose anywhere in the text is replaced, and otherwise the value is inserted
            // right after the name.
            val occurrence = entry.dose.takeIf(String::isNotBlank)?.let { text.indexOf(it, searchStart) } ?: -1
            val dose = if (occurrence >= 0) occurrence until occurrence + entry.dose.length else handwrittenDose.find(text)?.range
            text = dose?.let { text.replaceRange(it, clean) }
                ?: (text.substring(0, searchStart) + " " + clean + text.substring(searchStart))
            return entry.copy(text = text.trim(), dose = clean)
        }
    }
    return entry
}
