/*
 * Suggests a review when confirmed prescription documents for one medication product print
 * different strengths on different dates. prescriptionDose turns one document entry into a
 * DoseSource only when the document reads as a prescription, the quote names exactly one
 * medication and prints exactly one strength equal to the entry's dose, and every source page
 * resolves to a photo with a review hash. doseReviewSuggestions filters the patient's documents,
 * gathers these sources, groups them by product and asks latestIndependentDoseChange for the last
 * two differing amounts in date order. The two repeated-prescription functions reuse the same
 * checks to decide whether a newly dated entry may be reviewed and whether its evidence may be
 * kept.
 */
package fr.jaldeza.app

import java.text.Normalizer
import java.time.LocalDate

/**
 * A number with a dot or comma decimal, then a unit; it is used with matchEntire, so the whole
 * text must be amount and unit, as in "2,5 mg".
 */
private val simpleStrength = Regex(
    """(\d+(?:[.,]\d+)?)\s*(mg|g|mcg|[µμ]g|ug|ui|ml|%)""",
    RegexOption.IGNORE_CASE
)
/**
 * Anchored at the start, so the folded document type must begin with one of these words.
 */
private val prescriptionType = Regex("""^(?:ordonnance|prescription)(?:\s|$)""")
private val prescriptionMarker =
    Regex("""\b(?:ordonnance|prescription|posologie|prendre|administrer|appliquer)\b""")
private val instructions = Regex("""\b(?:posologie|prendre|administrer|appliquer)\b""")
/**
 * Text ending in a digit followed by a dash, slash, "a" or "ou", or ending in a comparison sign,
 * marks a range or approximate strength: "5 à 10 mg" leaves "5 a" before the strength.
 */
private val unclearStrength =
    Regex("""(?:\d\s*(?:[-–—/]|a|ou)\s*$|[<>≈~±]\s*$)""")
/**
 * Runs on folded text, so accented words such as "arrêt" are matched without accents; any question
 * mark also excludes the quote.
 */
private val excludedMention = Regex(
    """\b(?:arret\w*|suspend\w*|ancien\w*|allerg\w*|si besoin|ne pas|ne prend plus)\b|\?"""
)
/**
 * Runs of characters that are neither letters nor digits collapse to one space in the product
 * label.
 */
private val spacesInLabel = Regex("""[^\p{L}\p{N}]+""")
private val accentMarks = Regex("""\p{M}+""")
private val identityWord = Regex("""\p{L}{2,}""")
/**
 * Titles and field labels that are dropped so they never count as shared name words.
 */
private val identityTitles = setOf(
    "mme", "mlle", "mr", "madame", "monsieur", "patient", "patiente", "nom", "prenom"
)
/**
 * The separator is captured and must repeat through the backreference, so mixed separators fail to
 * match.
 */
private val writtenDayFirstDate =
    Regex("""([0-9]{1,2})\s*([/.-])\s*([0-9]{1,2})\s*\2\s*([0-9]{4})""")
private val writtenIsoDate = Regex("""([0-9]{4})-([0-9]{2})-([0-9]{2})""")

/**
 * Lowercases, splits accented letters with NFD, then removes the combining marks, so "Prénom"
 * folds to "prenom".
 */
private fun doseFold(text: String) = Normalizer
    .normalize(text.lowercase(), Normalizer.Form.NFD)
    .replace(accentMarks, "").trim()

/**
 * Text after "né le" or "née le" is cut off before words are read, so birth details never count;
 * only words of two or more letters are kept, and titles are dropped.
 */
private fun nameWords(label: String): Set<String> = identityWord.findAll(
    doseFold(label).substringBefore(" ne le ").substringBefore(" nee le ")
).map { it.value }.filterNot { it in identityTitles }.toSet()

private fun printedQuantity(text: String): PrintedStrength? {
    val value = simpleStrength.matchEntire(text.trim()) ?: return null
    // The comma becomes a dot, and stripTrailingZeros is paired with toPlainString so "2,50" gives
    // "2.5" while "10" stays "10" and not "1E+1".
    val amount = value.groupValues[1].replace(',', '.')
        .toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: return null
    // The four spellings of micrograms collapse to "µg"; other units are only lowercased.
    val unit = value.groupValues[2].lowercase()
        .let { if (it == "mcg" || it == "ug" || it == "µg" || it == "μg") "µg" else it }
    return PrintedStrength(amount, unit)
}

private fun prescriptionDose(
    record: MedicalDocumentRecord,
    index: Int,
    entry: MedicalDocumentEntry
): DoseSource? {
    // Uncertain rows and rows missing text, name or quote never become dose sources.
    if (entry.category != MedicalDocumentCategory.MEDICATION || entry.uncertain ||
        entry.text.isBlank() || entry.medicationName.isBlank() || entry.sourceQuote.isBlank()
    ) return null
    val quote = entry.sourceQuote.trim()
    val folded = doseFold(quote)
    // Generic scans only count when the quote itself reads like a prescription.
    val genericScan = doseFold(record.documentType).let {
        it == "document scanne" || it.startsWith("dossier scanne")
    }
    // The document type must itself start as a prescription, or be a generic scan whose quote
    // carries a prescription or dosing word.
    if (!(prescriptionType.containsMatchIn(doseFold(record.documentType)) ||
            genericScan && prescriptionMarker.containsMatchIn(folded))
    ) return null
    if (excludedMention.containsMatchIn(folded)) return null
    val names = detectedPrescriptionMedicationNames(quote)
    // A quote naming zero or several medications is rejected, and the single name must match the
    // entry's name ignoring case.
    val sourceName = names.singleOrNull() ?: return null
    if (!sourceName.equals(entry.medicationName.trim(), ignoreCase = true)) return null
    // The quote must print exactly one strength.
    val strengthMatches = printedMedicationStrength.findAll(quote).toList()
    val strength = strengthMatches.singleOrNull() ?: return null
    val printed = printedQuantity(strength.value) ?: return null
    // An entry dose that does not parse gives null, which never equals the non-null printed
    // strength.
    if (printed != printedQuantity(entry.dose)) return null
    val before = quote.substring(0, strength.range.first)
    val after = quote.substring(strength.range.last + 1)
    // The medication name must come before the strength, ranges are rejected, and a slash right
    // after the strength, as in a per-volume strength, is rejected too.
    if (detectedPrescriptionMedicationNames(before).singleOrNull() != sourceName ||
        unclearStrength.containsMatchIn(doseFold(before)) || after.trimStart().startsWith('/')
    ) return null
    val foldedAfter = doseFold(after)
    // Dosing instructions after the strength are not part of the product label.
    val productAfter = instructions.find(foldedAfter)?.let { foldedAfter.substring(0, it.range.first) }
        ?: foldedAfter
    // Joins the folded text before the strength with the product words after it, so the label
    // keeps both sides.
    val productName = spacesInLabel.replace(
        "${doseFold(before)} $productAfter", " "
    ).trim()
    val sourcePhotos = listOf(record.sourcePhoto) + record.additionalSourcePhotos.orEmpty()
    // Without recorded pages, a single-photo document points at its only page.
    val pages = record.itemSourcePages?.getOrNull(index)?.sorted().orEmpty().ifEmpty {
        if (sourcePhotos.size == 1) listOf(0) else emptyList()
    }
    // Every page must be a valid photo index with a non-blank path and a review hash; one bad page
    // drops the entry.
    if (pages.isEmpty() || pages.any {
            it !in sourcePhotos.indices || sourcePhotos[it].path.isBlank() ||
                reviewSourceHash(record, it) == null
        }
    ) return null
    // The product groups sources by name, label, folded route and unit, so different units are
    // never compared.
    return DoseSource(
        record, entry,
        DoseProduct(sourceName, productName, doseFold(entry.route), printed.unit),
        printed.amount, pages
    )
}

/**
 * The day-first form is tried before ISO; an impossible date such as day 31 of month 2 makes
 * LocalDate.of throw, and runCatching turns that into null.
 */
internal fun doseDocumentDate(literal: String): LocalDate? {
    val day = writtenDayFirstDate.matchEntire(literal.trim())
    val iso = writtenIsoDate.matchEntire(literal.trim())
    return runCatching {
        when {
            day != null -> LocalDate.of(
                day.groupValues[4].toInt(), day.groupValues[3].toInt(), day.groupValues[1].toInt()
            )
            iso != null -> LocalDate.of(
                iso.groupValues[1].toInt(), iso.groupValues[2].toInt(), iso.groupValues[3].toInt()
            )
            else -> null
        }
    }.getOrNull()
}

/**
 * Applies the same prescription checks as prescriptionDose, apart from the uncertain flag and the
 * page checks, and also needs a parseable date. It is true only when other confirmed documents,
 * either unowned or owned by the current owner, hold a qualifying entry with the same entry key,
 * and none of their dates equals this one.
 */
internal fun repeatedDatedPrescriptionMayBeReviewed(
    bilan: BilanData,
    item: MedicalDocumentEntry,
    documentType: String,
    documentDate: String
): Boolean {
    if (!canReviewBilan(bilan) || item.category != MedicalDocumentCategory.MEDICATION ||
        item.medicationName.isBlank() || item.dose.isBlank() || item.sourceQuote.isBlank()
    ) return false
    val date = doseDocumentDate(documentDate) ?: return false
    val quote = item.sourceQuote.trim()
    val folded = doseFold(quote)
    val genericScan = doseFold(documentType).let {
        it == "document scanne" || it.startsWith("dossier scanne")
    }
    if (!(prescriptionType.containsMatchIn(doseFold(documentType)) ||
            genericScan && prescriptionMarker.containsMatchIn(folded))
    ) return false
    if (excludedMention.containsMatchIn(folded)) return false
    val sourceName = detectedPrescriptionMedicationNames(quote).singleOrNull() ?: return false
    if (!sourceName.equals(item.medicationName.trim(), ignoreCase = true)) return false
    val strength = printedMedicationStrength.findAll(quote).singleOrNull() ?: return false
    // The second test matters because two unparseable values are both null and would otherwise
    // compare equal.
    if (printedQuantity(strength.value) != printedQuantity(item.dose) ||
        printedQuantity(item.dose) == null
    ) return false
    val entryKey = medicalDocumentEntryKey(item)
    val owner = captureOwnerKey(bilan)
    val priorDates = bilan.medicalDocuments.orEmpty()
        .filter { it.confirmedAt.isNotBlank() &&
            (it.patientConfirmationOwner == null || it.patientConfirmationOwner == owner) }
        .filter { record ->
            record.items.withIndex().any { (entryIndex, entry) ->
                medicalDocumentEntryKey(entry) == entryKey &&
                    prescriptionDose(record, entryIndex, entry) != null
            }
        }
        .mapNotNull { doseDocumentDate(it.documentDate) }.toSet()
    // With no prior dated prescription there is nothing to repeat, so the result is false.
    return priorDates.isNotEmpty() && date !in priorDates
}

internal fun retainRepeatedDatedPrescriptionEvidence(
    bilan: BilanData,
    record: MedicalDocumentRecord,
    index: Int
): Boolean {
    // Unlike the suggestion path, an unowned record is refused; ownership must match the current
    // owner.
    if (!canReviewBilan(bilan) || record.confirmedAt.isBlank() || record.id.isBlank() ||
        record.patientConfirmationOwner != captureOwnerKey(bilan)
    ) return false
    val item = record.items.getOrNull(index) ?: return false
    if (!repeatedDatedPrescriptionMayBeReviewed(
            bilan, item, record.documentType, record.documentDate
        ) || prescriptionDose(record, index, item) == null) return false
    val pages = listOf(record.sourcePhoto) + record.additionalSourcePhotos.orEmpty()
    val hashes = record.sourcePageHashes.orEmpty()
    // There must be one lowercase 64-character hex hash per photo, and their batch hash must equal
    // the record's stored hash.
    if (hashes.size != pages.size || hashes.any { !Regex("[0-9a-f]{64}").matches(it) } ||
        record.sourceSha256 != medicalDocumentBatchHash(hashes)
    ) return false
    if (pages.any { it.path.isBlank() }) return false
    val pagePaths = pages.mapTo(mutableSetOf()) { it.path }
    val visibleDocuments = bilan.medicalDocuments.orEmpty()
    // True only when no listed document shares the id, the batch hash, a photo path or a page
    // hash, so a record already in the list is refused; an empty list passes.
    return visibleDocuments.all {
        val otherPhotos = listOf(it.sourcePhoto) + it.additionalSourcePhotos.orEmpty()
        it.id != record.id && it.sourceSha256 != record.sourceSha256 &&
            otherPhotos.none { source -> source.path in pagePaths } &&
            otherPhotos.indices.none { pageIndex ->
                reviewSourceHash(it, pageIndex) in hashes
            }
    }
}

/**
 * Returns the last two sources whose amounts differ in date order, or null when the group is
 * ambiguous.
 */
private fun latestIndependentDoseChange(group: List<DoseSource>): List<DoseSource>? {
    // All rows of one document must agree on the amount and the date.
    val documents = group.groupBy { it.record.id }
    if (documents.values.any { rows -> rows.map { it.amount }.distinct().size != 1 }) return null
    val dated = documents.values.map { rows ->
        val source = rows.first()
        // Rows that disagree on the date, or have a date that does not parse, make the whole
        // function return null from inside the inline map.
        val date = rows.map { doseDocumentDate(it.record.documentDate) }.distinct().singleOrNull()
            ?: return null
        source to date
    }
    // Separate prescriptions that share a photo should not be stitched together.
    val independent = dated.fold(mutableListOf<Pair<DoseSource, LocalDate>>()) { accepted, item ->
        val connected = accepted.filter { it.first.sharesPhotograph(item.first) }
        if (connected.all { it.second == item.second && it.first.amount == item.first.amount }) {
            if (connected.isEmpty()) accepted += item
            accepted
        } else return null
    }
    // Dates are sorted ascending, and two independent documents on one date with different amounts
    // void the group.
    val sourcesByDate = independent.groupBy { it.second }.toSortedMap()
    if (sourcesByDate.values.any { rows -> rows.map { it.first.amount }.distinct().size != 1 }) {
        return null
    }
    // Keeps the first source per date and drops repeats of the previous amount: amounts 5, 5, 10,
    // 5 give 5, 10, 5, so the last two are 10 then 5.
    val chronological = sourcesByDate.values.map { it.first().first }.fold(
        mutableListOf<DoseSource>()
    ) { acc, source ->
        if (acc.lastOrNull()?.amount != source.amount) acc += source
        acc
    }
    val changes = chronological.takeLast(2)
    // Null when there were never two differing consecutive amounts.
    return changes.takeIf { it.size == 2 }
}

internal fun doseReviewSuggestions(bilan: BilanData): List<ReviewSuggestion> {
    if (!canReviewBilan(bilan)) return emptyList()
    val owner = captureOwnerKey(bilan)
    val surnameWords = nameWords(bilan.nom)
    val firstNameWords = nameWords(bilan.prenom)
    val sources = (bilan.medicalDocuments ?: emptyList()).filter { record ->
        // A patient label of two or more words must share a word with both
        // the surname and the first name of the current patient.
        val nameWords = nameWords(record.patientLabel)
        // A mismatch needs both current names to be non-empty and a label of two or more words, so
        // a one-word label never rejects a record.
        val mismatchedPatientName = surnameWords.isNotEmpty() && firstNameWords.isNotEmpty() &&
            nameWords.size >= 2 && (surnameWords.none { it in nameWords } ||
                firstNameWords.none { it in nameWords })
        // Records also need an id, a confirmation and a batch hash, and must be unowned or owned
        // by the current owner.
        record.id.isNotBlank() && record.confirmedAt.isNotBlank() &&
            record.sourceSha256.isNotBlank() && !mismatchedPatientName &&
            (record.patientConfirmationOwner == null || record.patientConfirmationOwner == owner)
    }.flatMap { record ->
        val pendingMedicationRows = record.pendingEntries.orEmpty().flatMap { pending ->
            pending.entry.let {
                if (it.category in medicationDocumentCategories) {
                    detectedPrescriptionMedicationNames(it.sourceQuote) + it.medicationName
                } else emptyList()
            }
        }.mapTo(mutableSetOf()) { doseFold(it) }
        // Items whose folded name appears in a pending medication entry, whether as its name or as
        // a name detected in its quote, are skipped; the index stays aligned with record.items for
        // the page lookup.
        record.items.mapIndexedNotNull { index, item ->
            if (doseFold(item.medicationName) in pendingMedicationRows) null
            else prescriptionDose(record, index, item)
        }
    }
    return sources.groupBy { it.product }.mapNotNull { (_, allRows) ->
        // Rows labelled with different patient names are not compared.
        val namedPatients = allRows.map { nameWords(it.record.patientLabel) }.filter { it.isNotEmpty() }
        if (namedPatients.distinct().size > 1) return@mapNotNull null
        val changedRows = latestIndependentDoseChange(allRows) ?: return@mapNotNull null
        val previous = changedRows[0]
        val latest = changedRows[1]
        // Sorting by id keeps the key the same whatever the date order, while sources and ids keep
        // the previous-then-latest order.
        val rows = changedRows.sortedBy { it.record.id }
        val fingerprint = reviewEvidenceKey("ordonnance", *rows.flatMap {
            listOf(it.record.id, it.record.sourceSha256, it.citation())
        }.toTypedArray())
        // Results are sorted by key, so the list order is stable between calls.
        ReviewSuggestion(
            key = fingerprint,
            title = "${previous.product.name} · deux dosages à comparer",
            explanation = "Les documents indiquent ${previous.entry.dose} et ${latest.entry.dose}. " +
                "Ouvrir les originaux pour vérifier ces mentions.",
            sources = changedRows.map(DoseSource::citation),
            documentIds = changedRows.map { it.record.id },
            documentPages = changedRows.map(DoseSource::pages), destination = "photos"
        )
    }.sortedBy { it.key }
}
