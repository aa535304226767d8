package fr.jaldeza.app

import java.text.Normalizer
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs

private val printedSeparators = Regex("""[^\p{L}\p{N}.,/%+<>≤≥-]+""")
internal val printedNegation =
    Regex("""\b(?:absence de|absence d|pas de|pas d|sans|aucun(?:e|s|es)?|ni|non|negati[fv]e?s?)\b""")
/**
 * Thousands groups may be separated by a space, a no-break space or a narrow no-break space, so 1
 * 000 reads as one number together with its optional comparator and sign.
 */
internal val printedNumbers = Regex("""[<>≤≥]?[+-]?[0-9]+(?:[ \u00a0\u202f][0-9]{3})*(?:[.,][0-9]+)?""")
internal val printedDose = Regex("""\b[0-9]+(?: [0-9]{3})*(?:\.[0-9]+)?\s*(?:mg|g|mcg|\u00b5g|ug|ml|ui)\b""")
internal val printedTiming =
    Regex("""\b(?:matin|midi|soir|au coucher|si besoin|a jeun|avant le repas|apres le repas)\b""")
/**
 * Only a comma between two digits is a decimal comma. 1,5 becomes 1.5, while a comma followed by a
 * space stays a separator.
 */
private val decimalComma = Regex("""(?<=\d),(?=\d)""")
private val printedDecimal = Regex("""(?<![0-9.])[0-9]+\.[0-9]+(?![0-9.])""")
private val printedDate =
    Regex("""(?<![\p{L}\p{N}/])([0-9]{1,2})\s*/\s*([0-9]{1,2})\s*/\s*([0-9]{4})(?![\p{L}\p{N}/])""")
private val singleSpace = Regex("""\s+""")

// Every category except OTHER and BIOLOGY takes part in the double check.
private val printedClinicalCategories = MedicalDocumentCategory.entries.toSet() -
    setOf(MedicalDocumentCategory.OTHER, MedicalDocumentCategory.BIOLOGY)

// Lowercases, strips accents, unifies the micro sign and decimal commas, and collapses separators.
internal fun printedTextKey(text: String): String = Normalizer.normalize(text.lowercase(Locale.ROOT), Normalizer.Form.NFD)
    .replace(Regex("""\p{M}+"""), "")
    .replace('\u03bc', '\u00b5')
    .replace(decimalComma, ".")
    .replace(printedSeparators, " ")
    .trim()

/**
 * Only dotted decimals are trimmed: 2.50 becomes 2.5 and 10.0 becomes 10. Plain integers such as
 * 100 and dotted runs such as 1.2.3 are left as they are.
 */
internal fun normalizePrintedDecimals(key: String): String = printedDecimal.replace(key) { match ->
    match.value.trimEnd('0').trimEnd('.')
}

// Two readings of one slip must compare equal, so a date is reduced to one single representation
// before any field is compared.
internal fun normalizePrintedDates(key: String): String = printedDate.replace(key) { match ->
    val (day, month, year) = match.destructured
    // An impossible date such as 31/02/2024 makes LocalDate.of throw, and the printed text is then
    // kept unchanged.
    val date = runCatching { LocalDate.of(year.toInt(), month.toInt(), day.toInt()) }.getOrNull()
    // Leading zeros are dropped while the year is kept as printed, so 05/03/2024 and 5/3/2024 give
    // the same key.
    date?.let { "${it.dayOfMonth}/${it.monthValue}/$year" } ?: match.value
}

internal fun printedRouteKey(text: String): String = when (val key = printedTextKey(text)) {
    "voie orale", "oral", "orale" -> "oral"
    else -> key
}

// The anchor is what survives once numbers and negations are set apart.
internal fun comparisonAnchor(text: String): String = text
    .replace(printedNumbers, " ")
    .replace(printedNegation, " ")
    .replace(singleSpace, " ")
    .trim()

// Spacing inside a dose is reading noise, not a clinical fact.
internal fun dosageKey(text: String): String = printedTextKey(text)
    .replace(" ", "")
    .replace(Regex("""(?<=\d)(?:microgrammes?|mcg|ug)(?=/|$)"""), "\u00b5g")
    .replace(Regex("""(?<=\d)milligrammes?(?=/|$)"""), "mg")
    .replace(Regex("""/heures?$"""), "/h")

/**
 * Spaces are removed before decimals are trimmed, so 2,50 mg becomes 2.5mg.
 */
internal fun printedDoseKey(text: String): String = normalizePrintedDecimals(dosageKey(text))

internal fun printedFrequencyKey(text: String): String =
    normalizePrintedDecimals(printedTextKey(normalizePrintedPrescriptionTableTimes(text)))

internal fun printedDateKey(text: String): String = normalizePrintedDates(printedTextKey(text))

// True when the two names differ by exactly one substituted, inserted or removed character.
private fun adjacentMedicationNames(left: String, right: String): Boolean {
    // Names shorter than 5 characters or longer than 60 never count as adjacent.
    if (left.length !in 5..60 || right.length !in 5..60) return false
    if (abs(left.length - right.length) > 1) return false
    val (shorter, longer) = if (left.length < right.length) left to right else right to left
    if (shorter.length == longer.length) {
        // Identical names give a count of 0 and are not adjacent, so an exact match is never
        // flagged here.
        return shorter.indices.count { shorter[it] != longer[it] } == 1
    }
    // Removing each character of the longer name in turn and comparing to the shorter one tests
    // for a single insertion. For example, dolipranne loses one n and becomes doliprane.
    return longer.indices.any { longer.removeRange(it, it + 1) == shorter }
}

private fun printedRowMatch(left: PrintedCheckRow, right: PrintedCheckRow): Int {
    // Rows that share no page never pair.
    if (left.pages.none(right.pages::contains)) return 0
    // A shared source is the strongest pairing.
    if (left.source.isNotBlank() && left.source == right.source) return 4
    // Different categories pair only when both are medication categories.
    if (left.item.category != right.item.category &&
        (left.item.category !in medicationDocumentCategories ||
            right.item.category !in medicationDocumentCategories)
    ) {
        return 0
    }
    // Medication rows pair on the same identity, or on near-identical printed names within the same
    // name context; two differently named medications never pair. Anything else falls through to
    // the clinical and anchor checks.
    if (left.item.category in medicationDocumentCategories &&
        right.item.category in medicationDocumentCategories
    ) {
        when {
            left.medication.isNotBlank() && left.medication == right.medication -> return 3
            (left.medication.isNotBlank() || right.medication.isNotBlank()) &&
                left.nameContext.isNotBlank() &&
                left.nameContext == right.nameContext &&
                adjacentMedicationNames(left.printedName, right.printedName) -> return 2
            // Two rows that each carry a medication, with different identities and names that are
            // not near-identical, never pair.
            left.medication.isNotBlank() && right.medication.isNotBlank() -> return 0
        }
    }
    if (left.clinical.isNotBlank() && left.clinical == right.clinical) return 3
    // A long anchor containing at least one letter is the weakest pairing.
    return left.anchor.takeIf { it.length >= 8 && it == right.anchor }?.takeIf { it.any(Char::isLetter) }?.let { 1 } ?: 0
}

private fun disagreeingFields(self: PrintedCheckRow, other: PrintedCheckRow): List<String> = buildList {
    if (self.item.category != other.item.category) add("rubrique")
    // Prescription fields are compared only when both rows are in medication categories.
    if (self.item.category in medicationDocumentCategories && other.item.category in medicationDocumentCategories) {
        // When both readings carry a name they must agree; otherwise near-identical printed names
        // count as a disagreement on the name.
        when {
            self.medication.isNotBlank() && other.medication.isNotBlank() ->
                addIfDiffers("nom du médicament", self.medication, other.medication)
            // This branch is reached only when a medication identity is missing on at least one
            // side.
            adjacentMedicationNames(self.printedName, other.printedName) ->
                add("nom du médicament")
        }
        addIfDiffers("dosage", self.dose, other.dose, ::printedDoseKey)
        addIfDiffers("voie", self.item.route, other.item.route, ::printedRouteKey)
        addIfDiffers("fréquence", self.item.frequency, other.item.frequency, ::printedFrequencyKey)
        addIfDiffers("durée", self.item.duration, other.item.duration)
        // A differing time of day is reported only when the frequency has not already been flagged.
        if (self.timing.isNotEmpty() && other.timing.isNotEmpty() &&
            self.timing != other.timing && "fréquence" !in this
        ) {
            add("horaire de prise")
        }
    }
    addIfDiffers("date", self.item.date, other.item.date, ::printedDateKey)
    // A polarity difference counts only between readings of the same anchor.
    val anchored = self.anchor == other.anchor
    if (self.negation != other.negation && anchored) {
        add("négation")
    }
    // Differing numbers on the same anchor count only when no numeric field already disagrees.
    if (self.anchor.isNotBlank() && anchored && self.numbers.size == other.numbers.size &&
        self.numbers != other.numbers
    ) {
        // none tests the labels already collected in this list.
        if (none(setOf("dosage", "fréquence", "durée", "date")::contains)) add("chiffres imprimés")
    }
}

private fun MutableList<String>.addIfDiffers(
    label: String,
    a: String,
    b: String,
    transform: (String) -> String = ::printedTextKey,
) {
    // A field blank on either side is not compared.
    if (a.isNotBlank() && b.isNotBlank() && transform(a) != transform(b)) add(label)
}

/**
 * True when both readings are trusted medication rows on the same pages that agree on the
 * medication, the clinical key, a complete dose and every prescription field.
 */
private fun confirmsMedication(self: PrintedCheckRow, other: PrintedCheckRow): Boolean =
    self.item.category == MedicalDocumentCategory.MEDICATION &&
        other.item.category == MedicalDocumentCategory.MEDICATION &&
        !self.item.uncertain && !other.item.uncertain &&
        self.pages == other.pages &&
        self.item.medicationName.isNotBlank() &&
        other.item.medicationName.isNotBlank() &&
        self.medication == other.medication &&
        self.clinical.isNotBlank() && self.clinical == other.clinical &&
        self.hasCompleteDose && other.hasCompleteDose &&
        printedDoseKey(self.dose) == printedDoseKey(other.dose) &&
        printedRouteKey(self.item.route) == printedRouteKey(other.item.route) &&
        printedFrequencyKey(self.item.frequency) == printedFrequencyKey(other.item.frequency) &&
        printedTextKey(self.item.duration) == printedTextKey(other.item.duration) &&
        printedDateKey(self.item.date) == printedDateKey(other.item.date)

// The single pair with the best score, or null when that score is tied.
private fun List<PrintedRowPair>.uniqueBestMatch(): PrintedRowPair? {
    val best = maxOfOrNull { it.score } ?: return null
    return filter { it.score == best }.singleOrNull()
}

/**
 * The index is the item's position in extraction.items, and that position is where a discordant
 * item is written back.
 */
private fun MedicalDocumentBatchExtraction.selectableRows(): List<PrintedCheckRow> = buildList {
    extraction.items.forEachIndexed { index, item ->
        val pages = sourcePages.getOrElse(index) { emptySet() }
        // Only clinical rows with known pages and a source quote are checked.
        if (item.category in printedClinicalCategories && pages.isNotEmpty() &&
            item.sourceQuote.isNotBlank()
        ) {
            add(PrintedCheckRow(index, item, pages))
        }
    }
}

fun reconcilePrintedDocumentDoubleCheck(
    primary: MedicalDocumentBatchExtraction,
    second: MedicalDocumentBatchExtraction,
): MedicalDocumentBatchExtraction {
    val rows = primary.selectableRows()
    val alternateRows = second.selectableRows()
    // With nothing to check, primary is returned without a summary warning. An empty second
    // reading still goes on, and every row is then reported as unconfirmed.
    if (rows.isEmpty()) return primary

    val identityConflict = primary.conflictingPatientIdentity || second.conflictingPatientIdentity ||
        scannerPrintedIdentity((primary.pageReadbacks + second.pageReadbacks).map { it.text }).conflict

    val rowsByPage = mutableMapOf<Int, MutableList<PrintedCheckRow>>()
    // Alternate rows indexed by each page they sit on.
    alternateRows.forEach { row -> row.pages.forEach { rowsByPage.getOrPut(it) { mutableListOf() } += row } }
    // A row spread over several pages meets the same candidate once per shared page. The
    // distinctBy stops those repeats from tying with themselves, which would make uniqueBestMatch
    // return null.
    val candidatePairs = rows.flatMap { row ->
        row.pages.flatMap { rowsByPage[it].orEmpty() }
            .distinctBy { it.index }
            .mapNotNull { candidate -> printedRowMatch(row, candidate).takeIf { it > 0 }?.let { PrintedRowPair(row, candidate, it) } }
    }
    val fusions = candidatePairs.groupBy { it.primary.index }.mapValues { it.value.uniqueBestMatch() }
    val inverseFusions = candidatePairs.groupBy { it.alternate.index }.mapValues { it.value.uniqueBestMatch() }
    val items = primary.extraction.items.toMutableList()
    val confirmedMedicationIndexes = mutableSetOf<Int>()
    var concordant = 0
    var discordant = 0

    // A pair is kept only when it is also the alternate row's unique best match, so each alternate
    // row backs at most one primary row and a tie on either side leaves both rows unpaired.
    fusions.values.filterNotNull().forEach { pair ->
        if (inverseFusions[pair.alternate.index] != pair) return@forEach
        val differences = disagreeingFields(pair.primary, pair.alternate)
        if (differences.isEmpty()) {
            // A pair with no differing fields still counts as concordant only when the clinical
            // keys match; otherwise it falls into the unconfirmed count.
            if (pair.primary.clinical == pair.alternate.clinical) concordant += 1
            // Full agreement confirms a printed prescription only when no identity conflict was found.
            if (!identityConflict && pair.primary.index in primary.printedPrescriptionIndexes &&
                pair.alternate.index in second.printedPrescriptionIndexes &&
                confirmsMedication(pair.primary, pair.alternate)
            ) {
                confirmedMedicationIndexes += pair.primary.index
            }
        } else {
            discordant += 1
            // Any earlier uncertainty reason is kept, and the OCR divergence note is appended
            // after it.
            items[pair.primary.index] = pair.primary.item.copy(
                uncertain = true,
                uncertaintyReason = listOf(
                    pair.primary.item.uncertaintyReason,
                    "Deux lectures OCR divergent (${differences.joinToString(", ")}). Relire le passage sur la photo.",
                ).filter(String::isNotBlank).joinToString(" "),
            )
        }
    }
    // Rows that were never paired and pairs that agree without an equal clinical key are counted
    // here. Example: 10 rows, 6 concordant and 2 discordant give 2 without confirmation. This
    // cannot go negative because fusions holds at most one pair per primary index.
    val summary = "Double lecture OCR : $concordant passage(s) concordant(s), $discordant discordant(s), " +
        "${rows.size - concordant - discordant} sans confirmation."
    return primary.copy(
        extraction = primary.extraction.copy(
            items = items,
            warnings = (primary.extraction.warnings + summary).distinct(),
        ),
        confirmedMedicationIndexes = confirmedMedicationIndexes,
        conflictingPatientIdentity = identityConflict,
    )
}
