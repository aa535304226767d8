/*
 * Decides which entries extracted from a scanned medical document may be imported automatically
 * into a patient record, and builds a summary text from them. automaticScannerImportSelection
 * first checks that the record can be reviewed, that the batch evidence is usable and that the
 * patient identity does not conflict. It then gathers candidate indexes and keeps each one only if
 * automaticScannerEntrySupported accepts it. That check covers category, disputes from the
 * secondary review, allergy contradictions, contact or stopped-treatment sections, and whether the
 * quote is found in the OCR page text. automaticScannerTransmission runs the same check again on
 * the chosen indexes and groups them into paragraphs. It also adds verbatim quotes from
 * current-episode entries that were not chosen but whose quote is found in both readings.
 */
package fr.jaldeza.app

import java.text.Normalizer
import java.util.Locale

/**
 * Collapses any run of whitespace into one space.
 */
internal val automaticScannerSpaces = Regex("""\s+""")
/**
 * Used with matches(), so the whole source hash must be exactly 64 lowercase hex characters.
 */
private val automaticScannerHash = Regex("""[0-9a-f]{64}""")
/**
 * Used with matches() on single lines, so a line counts only when it is exactly such a statement:
 * "pas d'allergie connue" counts, "aucune allergie connue aux ains" does not.
 */
private val automaticScannerNoAllergyStatement = Regex(
    """\b(?:pas d[' ]allergie|aucune allergie)\s+connue\b(?!\s+(?:a|au|aux|pour|vis-a-vis)\b)""",
)
/**
 * Catches any word starting with "allerg" or "intoleran", such as "allergique" or "intolerance".
 */
private val automaticScannerAllergyMention = Regex("""\b(?:allerg\p{L}*|intoleran\p{L}*)\b""")
/**
 * Matched against a whole line reduced to letters, digits and spaces. For example, "allergies : a
 * renseigner" becomes "allergies a renseigner", which matches.
 */
private val automaticScannerUnknownAllergyStatus = Regex(
    "^(?:allergies? )?" +
        "(?:en attente(?: de saisie)?|a renseigner|" +
        "non declare(?:e)?s?|non renseignees?|non renseigne|" +
        "non connues?|inconnues?|statut inconnu)$",
)

/**
 * Folds the text and splits it into lines, collapses spaces and strips trailing dots and spaces.
 * "Aucune allergie connue. ." ends as "Aucune allergie connue" before the filter drops blank
 * lines.
 */
private fun automaticScannerAllergyLines(text: String): List<String> =
    liaisonFold(text)
        .lineSequence()
        .map { it.replace(automaticScannerSpaces, " ").trim().trimEnd('.', ' ') }
        .filter { it.isNotBlank() }
        .toList()

/**
 * The entry is treated as a no-allergy declaration if either its text or its source quote holds
 * one.
 */
private fun automaticScannerDeclaresNoAllergy(entry: MedicalDocumentEntry): Boolean =
    explicitLiaisonNoAllergy(entry.text) ||
        explicitLiaisonNoAllergy(entry.sourceQuote)

// Vrai si l'element (categorie allergie ou mention allergique) contient une
// ligne qui n'est pas une declaration d'absence d'allergie connue.
private fun automaticScannerMayContradictNoAllergy(entry: MedicalDocumentEntry): Boolean {
    val context = liaisonFold("${entry.text}\n${entry.sourceQuote}")
    // An entry outside the allergy category that never mentions an allergy or intolerance cannot
    // contradict.
    if (
        entry.category != MedicalDocumentCategory.ALLERGY &&
        !automaticScannerAllergyMention.containsMatchIn(context)
    ) {
        return false
    }
    val lines = automaticScannerAllergyLines(context)
    if (lines.isEmpty()) return false
    // Any line other than a plain no-allergy statement counts. With "aucune allergie connue"
    // followed by a line "penicilline", the second line contradicts.
    return lines.any { line -> !automaticScannerNoAllergyStatement.matches(line) }
}

/**
 * A no-allergy entry is withheld when any secondary-review entry, or any other primary entry,
 * carries allergy content beyond that statement.
 */
private fun automaticScannerWithholdsNoAllergy(
    batch: MedicalDocumentBatchExtraction,
    item: MedicalDocumentEntry,
): Boolean =
    automaticScannerDeclaresNoAllergy(item) && (
        batch.secondaryReview.any { automaticScannerMayContradictNoAllergy(it.entry) } ||
            batch.extraction.items.any { sibling ->
                sibling != item && automaticScannerMayContradictNoAllergy(sibling)
            }
    )

// Vrai si le champ allergie de la fiche contient une ligne qui n'est ni une
// absence d'allergie connue ni un statut inconnu ou a renseigner.
private fun automaticScannerExistingAllergyMayContradict(text: String): Boolean {
    val lines = automaticScannerAllergyLines(text)
    // An empty or blank allergy field in the record never contradicts.
    if (lines.isEmpty()) return false
    // Lines stating no known allergy and lines giving an unknown or pending status are both
    // neutral; any other line counts as real allergy content.
    return lines.any { line ->
        val candidate = line
            .replace(Regex("""[^a-z0-9]+"""), " ")
            .trim()
        !automaticScannerNoAllergyStatement.matches(line) &&
            !automaticScannerUnknownAllergyStatus.matches(candidate)
    }
}

/**
 * Puts quotes and pages into the same form so they can be compared exactly. It applies NFC, turns
 * non-breaking and narrow spaces into plain spaces and curly apostrophes into straight ones, and
 * removes a leading bullet. It then collapses spaces, lowercases and drops blank lines.
 */
private fun automaticScannerLines(text: String): List<String> =
    text.lineSequence()
        .map {
            Normalizer.normalize(it, Normalizer.Form.NFC)
                .replace('\u00A0', ' ').replace('\u202F', ' ').replace('\u2019', '\'')
                .trim().removePrefix("•").trim()
                .replace(automaticScannerSpaces, " ").lowercase(Locale.ROOT)
        }
        .filter { it.isNotBlank() }
        .toList()

/**
 * True only when the quote equals a run of whole consecutive page lines joined by spaces. A quote
 * "Doliprane 1 g / matin" matches page lines "doliprane 1 g" and "matin", but a fragment of a
 * single line does not.
 */
fun automaticScannerQuoteRead(quote: String, page: String): Boolean {
    val target = automaticScannerLines(quote).joinToString(" ")
    if (target.isBlank()) return false
    val lines = automaticScannerLines(page)
    for (start in lines.indices) {
        var candidate = ""
        for (end in start until lines.size) {
            candidate = if (candidate.isEmpty()) lines[end] else "$candidate ${lines[end]}"
            if (candidate == target) return true
            // Adding lines only makes the candidate longer, so once it reaches the target length
            // no longer run from this start can match.
            if (candidate.length >= target.length) break
        }
    }
    return false
}

/**
 * Evidence is usable only with no identity conflicts, at least one secondary page text, and a
 * well-formed hash on every secondary-review entry. An empty review list passes.
 */
private fun automaticScannerEvidenceAvailable(batch: MedicalDocumentBatchExtraction): Boolean =
    !batch.opticalIdentityConflict &&
        !batch.conflictingPatientIdentity &&
        !batch.secondaryEvidenceUnavailable &&
        batch.secondaryPageTexts.isNotEmpty() &&
        batch.secondaryReview.all { item ->
            item.sourceHash.matches(automaticScannerHash)
        }

fun automaticScannerContextHeld(
    batch: MedicalDocumentBatchExtraction,
    index: Int,
): Boolean {
    // The index must lie within the extracted items; there is no getOrNull guard here.
    val item = batch.extraction.items[index]
    // L'element est retenu si une page source contient une section de
    // personnes a contacter (ou, pour un traitement, de traitements arretes)
    // et que sa citation n'est pas entierement situee avant cette section.
    val contactStart = Regex("""\b(?:personnes? a contacter|prevenir (?:le jour|la nuit|en cas))\b""")
    val stoppedMarker = Regex("""\btraitements? arretes?\b""")
    // The quote is normalised the same way as each page, so that offsets within the folded page
    // text can be compared.
    val providedQuote = automaticScannerLines(liaisonFold(item.sourceQuote)).joinToString(" ")
    // Every source page is tried, using both the primary readback and the secondary OCR text.
    return batch.sourcePages.getOrNull(index).orEmpty().any { page ->
        listOfNotNull(
            batch.pageReadbacks.getOrNull(page)?.text,
            batch.secondaryPageTexts.getOrNull(page),
        ).any { source ->
            val folded = automaticScannerLines(liaisonFold(source)).joinToString(" ")
            val markers = buildList {
                add(contactStart)
                if (item.category == MedicalDocumentCategory.MEDICATION) add(stoppedMarker)
            }
            // The entry is held if its quote is blank or absent from a marked page, or if its last
            // occurrence ends after the marker. A marker at offset 100 with a 20-character quote
            // at 85 ends at 105, so the entry is held; at 70 it ends at 90 and is kept.
            markers.any { marker ->
                val marked = marker.find(folded) ?: return@any false
                providedQuote.isBlank() ||
                    folded.indexOf(providedQuote) < 0 ||
                    folded.lastIndexOf(providedQuote) + providedQuote.length > marked.range.first
            }
        }
    }
}

private fun automaticScannerEntrySupported(
    batch: MedicalDocumentBatchExtraction,
    index: Int,
): Boolean {
    val item = batch.extraction.items.getOrNull(index) ?: return false
    // Uncertain or empty entries, and the other, biology and prescription-history categories, are
    // never imported automatically.
    if (item.uncertain || item.text.isBlank() || item.sourceQuote.isBlank() || item.category in setOf(
            MedicalDocumentCategory.OTHER,
            MedicalDocumentCategory.BIOLOGY,
            MedicalDocumentCategory.PRESCRIPTION_HISTORY,
        )
    ) {
        return false
    }
    // Un element conteste par la relecture secondaire, retenu pour les
    // allergies ou situe dans un contexte a part n'est pas importe.
    if (
        batch.secondaryReview.any { index in it.primaryIndexes } ||
        automaticScannerWithholdsNoAllergy(batch, item) ||
        automaticScannerContextHeld(batch, index)
    ) {
        return false
    }
    // An entry with no known source page cannot be checked against OCR, so it is rejected.
    val pages = batch.sourcePages.getOrNull(index).orEmpty()
    if (pages.isEmpty()) {
        return false
    }
    // Chaque page source doit avoir un texte non vide dans les deux lectures OCR.
    for (page in pages) {
        val readback = batch.pageReadbacks.getOrNull(page)?.text
        if (readback.isNullOrBlank() || batch.secondaryPageTexts.getOrNull(page)
                .isNullOrBlank()
        ) return false
    }
    if (item.category == MedicalDocumentCategory.MEDICATION) {
        // Medications rely on the separate confirmation list instead of quote matching.
        return index in batch.confirmedMedicationIndexes
    }
    // Every source page's secondary OCR text must contain the quote as whole lines.
    return pages.all { page ->
        automaticScannerQuoteRead(item.sourceQuote, batch.secondaryPageTexts[page])
    }
}

fun automaticScannerImportSelection(
    batch: MedicalDocumentBatchExtraction,
    bilan: BilanData,
    treatmentsOnly: Boolean = false,
): Set<Int> {
    // Any failed gate returns an empty selection rather than a partial one.
    if (!canReviewBilan(bilan) || !automaticScannerEvidenceAvailable(batch)) {
        return emptySet()
    }
    if (scannedDocumentPatientReview(batch, bilan) == ScannerPatientReview.CONFLICT) {
        return emptySet()
    }
    // Treatments come only from the scanned-treatment selection; medication categories are
    // filtered out of the general selection below.
    val selected = automaticScannedTreatmentIndexes(batch, bilan).toMutableSet()
    if (!treatmentsOnly) {
        selected += automaticMedicalDocumentSelection(batch.extraction).filterNot {
            batch.extraction.items[it].category in medicationDocumentCategories
        }
    }
    // When the record already holds real allergy content, entries declaring no known allergy are
    // dropped from the selection.
    val allergyMayContradict =
        automaticScannerExistingAllergyMayContradict(bilan.allergies)
    // Every candidate, treatments included, must pass the full support check.
    return selected
        .filter { index ->
            automaticScannerEntrySupported(batch, index) &&
                (
                    !allergyMayContradict ||
                        !automaticScannerDeclaresNoAllergy(batch.extraction.items[index])
                    )
        }
        .toSet()
}

/**
 * Unlike factual entries, a narrative quote needs the current-episode category and has to be found
 * in both OCR readings of every page.
 */
private fun automaticScannerNarrativeSupported(
    batch: MedicalDocumentBatchExtraction,
    index: Int,
): Boolean {
    val item = batch.extraction.items.getOrNull(index) ?: return false
    if (
        item.category != MedicalDocumentCategory.CURRENT_EPISODE ||
        item.text.isBlank() ||
        item.sourceQuote.isBlank() ||
        batch.secondaryReview.any { index in it.primaryIndexes }
    ) {
        return false
    }
    if (
        automaticScannerWithholdsNoAllergy(batch, item) ||
        automaticScannerContextHeld(batch, index)
    ) {
        return false
    }
    val pages = batch.sourcePages.getOrNull(index).orEmpty()
    if (pages.isEmpty()) {
        return false
    }
    return pages.all { page ->
        val readback = batch.pageReadbacks.getOrNull(page)?.text
        val secondary = batch.secondaryPageTexts.getOrNull(page)
        !readback.isNullOrBlank() && !secondary.isNullOrBlank() &&
            automaticScannerQuoteRead(item.sourceQuote, readback) &&
            automaticScannerQuoteRead(item.sourceQuote, secondary)
    }
}

fun automaticScannerTransmission(
    batch: MedicalDocumentBatchExtraction,
    selected: Set<Int>,
): MedicalDocumentTransmission? {
    // Selections are checked again here, so an index that no longer passes is silently left out.
    if (!automaticScannerEvidenceAvailable(batch)) return null
    val items = selected
        .sorted()
        .filter { automaticScannerEntrySupported(batch, it) }
        .map { index ->
            val item = batch.extraction.items[index]
            Triple(
                item.category,
                item.dossierText().let {
                    // The date is appended only when the text does not already contain it,
                    // ignoring case.
                    if (
                        item.date.isNotBlank() && !it.contains(
                            item.date,
                            ignoreCase = true,
                        )
                    ) "$it — Date / période indiquée : ${item.date}" else it
                },
                batch.sourcePages[index].map { it + 1 }.sorted(),
            )
        }
    // Entries with the same category and the same sorted page list share one paragraph. groupBy
    // keeps the order of first appearance, which is ascending index order.
    val groups = items.groupBy {
        it.first to it.third
    }
    // Identical texts within a group appear once, each as a bullet under the category label.
    val factualGroups = groups.map { (_, values) ->
        val category = values.first().first
        val text = values
            .map { it.second }
            .distinct()
            .joinToString("\n") { "• $it" }
            .let { "${category.label} :\n$it" }
        MedicalDocumentTransmissionParagraph(text, values.first().third)
    }
    // Les extraits narratifs non selectionnes restent marques comme extraits
    // du courrier.
    val narrative = batch.extraction.items.mapIndexedNotNull { index, item ->
        if (index in selected || !automaticScannerNarrativeSupported(batch, index)) {
            null
        } else {
            MedicalDocumentTransmissionParagraph(
                "Extrait du courrier — à interpréter dans son contexte :\n${item.sourceQuote}",
                batch.sourcePages[index].map { it + 1 }.sorted(),
            )
        }
    }
    val paragraphs = factualGroups + narrative
    // Without any factual or narrative paragraph, no transmission is produced.
    if (paragraphs.isEmpty()) return null
    // The title carries the document date only when one was extracted.
    val referenceDate = batch.extraction.documentDate.trim()
    val title = if (referenceDate.isBlank()) {
        "Synthèse documentaire"
    } else {
        "Synthèse documentaire — $referenceDate"
    }
    return MedicalDocumentTransmission(title, paragraphs)
}
