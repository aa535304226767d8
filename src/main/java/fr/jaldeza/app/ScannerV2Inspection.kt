/*
 * Checks a batch of items read by OCR against the raw page texts and returns a copy in which
 * doubtful items are flagged and warnings are added, without filling in values the pages do not
 * settle. inspectScannerV2 first reviews each item on its own, using normalized page text to see
 * which pages carry pill-box column headers or hygiene sections. It blanks a medication's dose
 * whenever the strength cannot be tied to a single medicine. It then compares items with each
 * other, compares printed identities across pages and marks pages whose text repeats another page.
 * Every reason is added through flagged, so reasons pile up rather than replace each other.
 */
package fr.jaldeza.app

import java.math.BigDecimal
import java.text.Normalizer
import java.util.Locale

val printedMedicationStrength = Regex("", RegexOption.IGNORE_CASE)
/**
 * Dose units are stripped by doseSignature, so two doses compare by their numbers and any
 * remaining text rather than by how the unit was spelled.
 */
private val doseRateUnit = Regex("(?:microgrammes?|mcg|\u03bcg|ug)")
private val doseMassUnit = Regex("milligrammes?")
/**
 * Anchored at the end, so only a trailing per-hour suffix is removed and a mid-string "/heure"
 * stays.
 */
private val perHourUnit = Regex("/heures?$")
/**
 * Needs the start of the line or whitespace before the keyword, so a keyword inside a longer word
 * does not cut the line; the cut at the match start also drops that leading space.
 */
private val prescriptionInstruction = Regex(
    "(?:^|\\s)(?:prendre|administrer|appliquer|changer|pour\\s+un\\s+d[e\u00e9]bit|dose\\s+de\\s+charge|si\\s+besoin|si\\s+douleur|1\\s+dispositif)\\b",
    RegexOption.IGNORE_CASE
)
private val tableHourPrefix = Regex("", RegexOption.IGNORE_CASE)
private val ambiguousWrittenDose = Regex("", RegexOption.IGNORE_CASE)

/**
 * The word regexes below are written against this lowercased, NFD-decomposed and trimmed form, so
 * text must go through here before they are applied.
 */
private fun scanNormalized(text: String): String = text.lowercase(Locale.FRANCE)
    .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(Regex(""), "") }
    .replace(Regex(""), " ").trim()

/**
 * Removes unit words and canonicalizes each number through BigDecimal, so "12,50" becomes "12.5"
 * and "10.0" becomes "10". A number BigDecimal rejects is kept as written.
 */
private fun doseSignature(value: String): String =
    value.lowercase(Locale.FRANCE).replace(Regex(""), "")
        .replace(doseRateUnit, "").replace(doseMassUnit, "")
        .replace(perHourUnit, "").replace(Regex("[0-9]+(?:[.,][0-9]+)?")) { match ->
            runCatching { BigDecimal(match.value.replace(',', '.')).stripTrailingZeros().toPlainString() }
                .getOrDefault(match.value)
        }

/**
 * Each "label : value" line on any page becomes a (key, normalized value, raw value) triple, and
 * lines whose normalized value is blank are dropped. A conflict exists when any key has more than
 * one distinct normalized value across all pages, for example "Nom : A" on page 1 and "Nom : B" on
 * page 2. On conflict the label is empty; otherwise it is the raw text of the first "name" triple.
 */
fun scannerPrintedIdentity(rawPages: List<String>): ScannerPrintedIdentity {
    val identities = rawPages.flatMap { raw ->
        raw.lines().mapNotNull { line ->
            val fields = Regex("^\\s*(patient|patiente|nom|ipp)\\s*:\\s*(.+?)\\s*$", RegexOption.IGNORE_CASE)
                .matchEntire(line) ?: return@mapNotNull null
            val key = if (fields.groupValues[1].equals("", true)) "" else "name"
            val value = scanNormalized(fields.groupValues[2])
            if (value.isBlank()) null else Triple(key, value, fields.groupValues[2].trim())
        }
    }
    val byKey = identities.groupBy(Triple<String, String, String>::first)
    val conflict = byKey.values.any { values ->
        values.map(Triple<String, String, String>::second).distinct().size > 1
    }
    val label = identities.firstOrNull { it.first == "name" }?.third
        ?.takeUnless { conflict }.orEmpty()
    return ScannerPrintedIdentity(label, conflict)
}

fun inspectScannerV2(
    batch: MedicalDocumentBatchExtraction,
    rawPages: List<String>
): MedicalDocumentBatchExtraction {
    val warnings = batch.extraction.warnings.toMutableList()
    val normalizedPages = rawPages.map(::scanNormalized)
    // One flag per page index; items reach these lists through batch.sourcePages, and getOrNull
    // ignores page numbers outside the list.
    val pagesWithMedicationColumns = normalizedPages.map {
        it.contains(Regex("\\bmedicaments?\\s+ma\\s+mi\\s+so\\s+nu\\b"))
    }
    val pagesWithHygieneContext = normalizedPages.map {
        it.contains(Regex("\\b(?:hygiene et etat cutane|habillement)\\b"))
    }
    val contextCategories = setOf(
        MedicalDocumentCategory.MEDICAL_HISTORY, MedicalDocumentCategory.SURGICAL_HISTORY,
        MedicalDocumentCategory.FAMILY_HISTORY, MedicalDocumentCategory.COMORBIDITY,
        MedicalDocumentCategory.ALLERGY, MedicalDocumentCategory.LIFESTYLE
    )
    val items = batch.extraction.items.mapIndexed { index, original ->
        var entry = original
        val normalized = scanNormalized(entry.text)
        // Catches a checklist where "oui" and "non" answers were read into one item, which makes
        // it unclear which heading each answer belongs to. "non médicamenteuse(s)" is excluded
        // because it does not count as an answer.
        if (entry.category in contextCategories &&
            normalized.contains(Regex("\\boui\\b")) &&
            normalized.contains(Regex("\\bnon\\b(?!\\s+medicamenteuses?\\b)"))
        ) entry = entry.flagged("Réponses Oui/Non dans le même extrait : vérifier leur rattachement aux rubriques avant tout ajout.")
        if (entry.category == MedicalDocumentCategory.ALLERGY && '?' in entry.text) {
            entry = entry.flagged("Allergie interrogative : vérifier la mention, sans la transformer en affirmation.")
        }
        // Only the bare word "autonome", and only when a source page has a hygiene or dressing
        // section, because there the word most likely answers that section alone.
        if (entry.category == MedicalDocumentCategory.LIFESTYLE && normalized == "autonome" &&
            batch.sourcePages.getOrElse(index) { emptySet() }.mapNotNull(pagesWithHygieneContext::getOrNull).any { it }
        ) entry = entry.flagged("Autonomie mentionnée dans une rubrique ciblée : préciser laquelle, sans déduire une autonomie globale.")
        if (entry.category in medicationDocumentCategories && entry.frequency.isBlank() &&
            batch.sourcePages.getOrElse(index) { emptySet() }
                .mapNotNull(pagesWithMedicationColumns::getOrNull).any { it }
        ) entry = entry.flagged("Colonnes Ma/Mi/So/Nu non rattachées à une prise : relire le pilulier, sans inventer la fréquence.")
        if (entry.category in contextCategories && needsClinicalContextReview(entry.text)) {
            entry = entry.flagged("Hypothèse ou information qualifiée : conserver la réserve du document avant tout ajout.")
        }
        // Every dose in this block is rebuilt from the item's text, so the OCR dose is always
        // replaced, even if only by an empty string.
        if (entry.category in medicationDocumentCategories) {
            val rawPrescription = entry.text
            // Only the text before the first recognised marker is read as a dose.
            val rawDoseSegment = Regex("").find(rawPrescription)
                ?.let { rawPrescription.substring(0, it.range.first) } ?: rawPrescription
            // Lines matched by tableHourPrefix are dropped, and each remaining line is cut before
            // its first instruction word, so doses written inside the instructions are not read as
            // strengths.
            val prescriptionSource = rawDoseSegment.lineSequence()
                .filterNot(tableHourPrefix::containsMatchIn)
                .map { line ->
                    prescriptionInstruction.find(line)
                        ?.let { line.substring(0, it.range.first) } ?: line
                }.joinToString("\n")
            // Without a printed strength before the instructions, also read the
            // "prendre ..." lines that name a medicine.
            val doseSource = if (printedMedicationStrength.containsMatchIn(prescriptionSource)) prescriptionSource
            else listOf(
                prescriptionSource,
                rawPrescription.lineSequence().filter { line ->
                    line.trimStart().startsWith("prendre ", ignoreCase = true) &&
                        detectedPrescriptionMedicationNames(line).isNotEmpty()
                }.joinToString("\n")
            ).filter { it.isNotBlank() }.joinToString("\n")
            val ambiguousDose = ambiguousWrittenDose.findAll(doseSource)
                .any { match -> match.groupValues[1].any { "".contains(it) } }
            // Strengths preceded by an excluding marker are not kept.
            val doses = printedMedicationStrength.findAll(doseSource)
                .filterNot { match ->
                    Regex("", RegexOption.IGNORE_CASE)
                        .containsMatchIn(doseSource.substring(0, match.range.first))
                }
                .toList()
            // Names are taken from the whole prescription, not from doseSource, so a name that
            // appears only after a cut still counts.
            val medicationNames = detectedPrescriptionMedicationNames(rawPrescription)
            // The one case where two strengths for one product are kept together: the text must
            // begin with "alverine … mg + simeticone … mg" and exactly two strengths must be
            // found.
            val combinedAlverine = medicationNames ==
                listOf("Alvérine/siméticone") && doses.size == 2 &&
                Regex(
                    "^(?:o\\s+)?alverine(?:\\s+citrate)?\\s+[0-9]+(?:[.,][0-9]+)?\\s*mg\\s*\\+\\s*simeticone\\s+[0-9]+(?:[.,][0-9]+)?\\s*mg\\b",
                    RegexOption.IGNORE_CASE
                ).containsMatchIn(rawPrescription.trimStart(*charArrayOf()))
            // True when a single medicine is named but the text before the first strength yields a
            // different name list, for example when the name appears only after that strength.
            val firstDoseMismatch = doses.firstOrNull()?.let { firstDose ->
                medicationNames.size == 1 && !combinedAlverine && detectedPrescriptionMedicationNames(
                    doseSource.substring(0, firstDose.range.first)
                ) != medicationNames
            } == true
            // Doses are grouped by their strength; per-hour rates within one
            // strength must also agree.
            val doseSignatures = doses.groupBy { doseSignature(it.value.substringBefore('/')) }
            // Also mixed when strengths match but their per-hour parts differ, for example two
            // rates that differ only after the "/".
            val mixedMedicationDoses = doseSignatures.size > 1 || doseSignatures.any { (_, sourceDoses) ->
                sourceDoses.filter { '/' in it.value }
                    .map { doseSignature(it.value).substringAfter('/') }
                    .distinct().size > 1
            }
            // Scyova and Modopar are the only names with their own combination pattern; for any
            // other name, or for several names, the list stays empty.
            val sameMedicineCombination = medicationNames.singleOrNull()
            val combinationDoses = when (sameMedicineCombination) {
                "Scyova" -> Regex("", RegexOption.IGNORE_CASE)
                    .findAll(doseSource).map(MatchResult::value).toList()
                "Modopar" -> Regex("", RegexOption.IGNORE_CASE)
                    .findAll(doseSource).map(MatchResult::value).toList()
                else -> emptyList()
            }
            // Accepted only when every combination match reduces to one signature; the first match
            // is then used as the dose.
            val combinationDose = combinationDoses.takeIf { doses ->
                doses.isNotEmpty() && doses.map(::doseSignature).distinct().size == 1
            }?.first()
            // combinationDose is non-null only when a single name is Scyova or Modopar, so
            // single() cannot throw here. Scyova needs exactly two strength groups. For Modopar,
            // every strength signature must come from the pieces of the combination dose or from
            // the levodopa dose.
            val combinationIsInternallyValid = combinationDose != null &&
                when (medicationNames.single()) {
                    "Scyova" -> doseSignatures.size == 2
                    "Modopar" -> {
                        val levodopaDose = Regex("", RegexOption.IGNORE_CASE)
                            .find(doseSource)?.groupValues?.get(1)
                        val allowed = (combinationDose.split(*charArrayOf()) + listOfNotNull(levodopaDose))
                            .map(::doseSignature).toSet()
                        doseSignatures.keys.all(allowed::contains)
                    }
                    else -> false
                }
            // Differing strengths are tolerated only when the alverine form or a valid combination
            // explains them; combination matches that disagree always count as ambiguous.
            val ambiguousAssociation = medicationNames.size > 1 || firstDoseMismatch ||
                (mixedMedicationDoses && !combinedAlverine && !combinationIsInternallyValid) ||
                combinationDoses.map(::doseSignature).distinct().size > 1
            // Priority: the joined alverine pair, then the combination dose, then the first
            // strength. An ambiguous character or association blanks the result.
            val exactDose = when {
                combinedAlverine -> doses.joinToString(" + ") { it.value }
                combinationIsInternallyValid -> combinationDose.orEmpty()
                else -> doses.firstOrNull()?.value.orEmpty()
            }.takeUnless { ambiguousDose || ambiguousAssociation }.orEmpty()
            // On an ambiguous association the name is cleared as well, so the dose cannot be
            // re-linked to the wrong product.
            entry = entry.copy(
                medicationName = if (ambiguousAssociation) "" else entry.medicationName,
                dose = exactDose
            )
            if (ambiguousAssociation) entry = entry.flagged(
                "Association médicament/dose ambiguë : vérifier chaque produit sur la source, sans reprendre la première dose de la ligne."
            )
            if (Regex("\\b(?:arrete|arretee|arretes|suspendu|suspendue|arret du|arret de|ne prend plus|ne prend pas|non pris|ancienne ordonnance|ancien traitement)\\b")
                    .containsMatchIn(normalized)
            ) entry = entry.flagged("Traitement arrêté, suspendu ou non actuel : vérifier avant import.")
            if (Regex("\\b(?:sa|son|ma|mon|la|le)\\s+(?:mere|pere|frere|soeur|conjoint|conjointe|fils|fille|epoux|epouse)\\b")
                    .containsMatchIn(normalized)
            ) entry = entry.flagged("Mention d'un proche : vérifier à qui appartient ce traitement.")
            if (ambiguousDose) entry = entry.flagged(
                "Caractère ambigu dans le dosage lu : comparer avec la photo, sans correction automatique."
            )
        }
        entry
    }.toMutableList()

    // Only group by (and flag) the same medicine when its printed dosage changes.
    items.indices.filter {
        // Only the MEDICATION category is compared here, and only items that still have both a
        // name and a dose after the pass above.
        items[it].category == MedicalDocumentCategory.MEDICATION &&
            items[it].medicationName.isNotBlank() && items[it].dose.isNotBlank()
    }.groupBy { scanNormalized(items[it].medicationName) }.values.forEach { sameMedicine ->
        if (sameMedicine.map { doseSignature(items[it].dose) }.distinct().size > 1) {
            sameMedicine.forEach {
                items[it] = items[it].flagged("Plusieurs dosages écrits pour ce médicament : comparer les sources.")
            }
            // One warning per medicine, named after the first item in its group.
            warnings += "Plusieurs dosages pour ${items[sameMedicine.first()].medicationName} : choix manuel nécessaire."
        }
    }
    // Allergy and absence-of-allergy mentions together are a contradiction.
    val allergyIndexes = items.indices.filter { items[it].category == MedicalDocumentCategory.ALLERGY }
    // Needs at least one negative and one positive allergy item; if every allergy item is
    // negative, or none is, nothing is flagged.
    if (allergyIndexes.any { items[it].negativeAllergy() } && allergyIndexes.any { !items[it].negativeAllergy() }) {
        allergyIndexes.forEach {
            items[it] = items[it].flagged("Mentions d'allergie et d'absence d'allergie présentes : vérifier les sources.")
        }
        warnings += "Mentions d'allergie contradictoires : vérification manuelle nécessaire."
    }
    val identity = scannerPrintedIdentity(rawPages)
    // Every item is flagged because the mismatch cannot be traced to one item. The patient label
    // and the date are also left empty in the result.
    if (identity.conflict) {
        items.indices.forEach {
            items[it] = items[it].flagged(
                "Identités différentes sur les pages : vérifier qu’elles concernent le même patient avant tout ajout."
            )
        }
        warnings += "Identités différentes détectées : aucune proposition présélectionnée, comparer les pages originales."
    }
    // Maps each page's normalized text to the first page index that produced it.
    val seenPages = mutableMapOf<String, Int>()
    val readbacks = rawPages.mapIndexed { pageIndex, text ->
        val pageNumber = pageIndex + 1
        // putIfAbsent returns the earlier index only for a repeat, so if pages 1 and 3 match, page
        // 3 gets "page 1" and page 1 gets no check. Pages that normalize to empty text are never
        // compared.
        val checks = text.lowercase(Locale.FRANCE).replace(Regex(""), " ").trim()
            .takeIf(String::isNotEmpty)?.let { seenPages.putIfAbsent(it, pageIndex) }
            ?.let { listOf("Page identique au texte de la page ${it + 1} : vérifier le doublon.") }
            .orEmpty()
        warnings += checks.map { "Page $pageNumber : $it" }
        ScannerPageReadback(text, checks)
    }
    val header = scannedPrescriptionHeader(rawPages)
    // The extraction's copy takes positional arguments, so their order must follow the parameters
    // of its constructor. distinct() drops warnings that were added more than once.
    return batch.copy(
        extraction = batch.extraction.copy(
            if (header.titled && !identity.conflict) "Ordonnance"
            else batch.extraction.documentType,
            identity.label,
            if (identity.conflict) "" else header.date,
            items, warnings.distinct(),
            "Scanner 2.0 · OCR local"
        ),
        pageReadbacks = readbacks
    )
}

/**
 * Keeps the earlier reason, skips blank ones and drops an exact repeat, so flagging twice with the
 * same reason adds it only once.
 */
private fun MedicalDocumentEntry.flagged(reason: String): MedicalDocumentEntry = copy(
    uncertain = true,
    uncertaintyReason = listOf(uncertaintyReason, reason).filter(String::isNotBlank)
        .distinct().joinToString(" ")
)

/**
 * Negative when a no-allergy phrase appears anywhere, or when the whole normalized text is
 * "aucune" or "aucune connue".
 */
private fun MedicalDocumentEntry.negativeAllergy(): Boolean = scanNormalized(text).contains(
    Regex("\\b(?:aucune allergie|aucun allergie|pas d allergie|sans allergie|absence d allergie|neant)\\b|^(?:aucune|aucune connue)$")
)

/**
 * Refuses a batch with an identity conflict, then joins the non-blank page readbacks with blank
 * lines. An empty text passes only if a secondary review exists, and anything over 12000
 * characters is refused. Each refusal comes from require, which throws IllegalArgumentException
 * with the French message.
 */
internal fun fieldScannerReviewText(batch: MedicalDocumentBatchExtraction): String {
    require(!batch.opticalIdentityConflict) {
        "Identités différentes sur les photos. Vérifiez les originaux et scannez séparément les documents de chaque patient."
    }
    val text = batch.pageReadbacks.map(ScannerPageReadback::text)
        .filterNot(String::isBlank).joinToString("\n\n")
    require((text.isNotBlank() || batch.secondaryReview.isNotEmpty()) &&
        text.length <= 12000
    ) { "Texte vide ou trop long. Utilisez le scanner du dossier ou la saisie manuelle." }
    return text
}

fun scannerImageWarnings(width: Int, height: Int, lineHeights: List<Int>): List<String> = buildList {
    if (minOf(width, height) < 720) add("Image de petite taille : rapprochez-vous du document si les caractères sont peu lisibles.")
    // Uses only positive heights; with an even count it takes the upper middle value, so [10, 12,
    // 16, 20] gives 16 and no warning. With no positive height there is no median and no warning.
    val median = lineHeights.filter { it > 0 }.sorted().let { it.getOrNull(it.size / 2) }
    if (median != null && median < 14) add("Caractères petits dans l'image : vérifiez les doses sur la photo ou reprenez une vue plus rapprochée.")
}
