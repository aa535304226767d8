/*
 * Decides which extracted medical-document entries may be imported without further review: current
 * medications and, outside treatments-only mode, standalone medical or surgical history lines.
 * directScannerImport walks the batch items in index order, drops quotes that sit in excluded or
 * allergy sections, then validates each one through the preselection, directDrug or the history
 * rules. It finally removes drugs named in allergy sections and duplicate keys. Validation keeps
 * cross-checking a quote against the primary page readback and the secondary page text through
 * hasPrintedSourceContext. That check requires the quote to occur exactly once and to sit under a
 * recognised heading or in a list whose preceding lines hold no excluded context.
 */
package fr.jaldeza.app

/** Catégories d'antécédents importables directement hors treatments-only. */
private val directHistory = setOf(
    MedicalDocumentCategory.MEDICAL_HISTORY,
    MedicalDocumentCategory.SURGICAL_HISTORY,
    MedicalDocumentCategory.FAMILY_HISTORY,
    MedicalDocumentCategory.COMORBIDITY,
)
/**
 * Eligible categories when treatmentsOnly is false: the medication categories plus the four
 * history categories above.
 */
val directPletCategories = medicationDocumentCategories + directHistory

/**
 * Used by directDrugShape, which replaces its matches with "#", and by directDrug, which requires
 * exactly one match in the line after the alias.
 */
private val doseSlot = Regex("", RegexOption.IGNORE_CASE)

/** Antécédents familiaux ou mentions non relatives au patient examiné. */
private val nonPatientDrug = Regex(
    "\\b(?:pere|mere|frere|soeur|conjoint|epouse|epoux|entourage|familial|familiaux|" +
        "allerg\\p{L}*|exemple|simulation)\\b"
)

/** Périodes mixtes non rattachables à chaque médicament par une date. */
private val mixedTreatmentPeriod =
    Regex("""^traitements? en cours et a venir\s*:""")

/** Traitements à venir ou futurs. */
private val plannedTreatment =
    Regex("""^traitements? (?:a venir|futurs?)\s*:""")

/** Source médicamenteuse elle-même non actuelle. */
private val historicalDrug = Regex(
    "\\b(?:ancien(?:ne)? (?:traitement|prescription|ordonnance)|anciennement|" +
        "pendant l.hospitalisation|durant l.hospitalisation|a (?:debuter|commencer)|" +
        "ne prend (?:pas|plus)|non pris(?:e)?|demain)\\b"
)

/** Rubriques médicales historiques courantes de courriers et comptes rendus. */
private val historyHeading = Regex(
    "(?:atcd|antecedents?)(?: (?:medicaux|chirurgicaux|chir|familiaux|passes?|resolus?))?|" +
    "passe medical|(?:pathologies?|maladies?) (?:actuelles?|en cours|passees?|anciennes?|revolues?|chroniques?)|" +
    "antecedents? chirurgicaux et interventions|pathologies? associees?|comorbidites?|" +
    "chirurgies?|interventions? chirurgicales?|operations? (?:chirurgicales?|passees?)"
)

/**
 * The text after the strength or alias must match this whole pattern for unlisted products and for
 * primary-only readings.
 */
private val primaryDoseRemainder = Regex("", RegexOption.IGNORE_CASE)
/**
 * Matches a whole folded direction line; for example "2 comprimes matin et soir" is a count, a
 * unit, then a run of allowed words and spaces.
 */
private val printedDirections =
    Regex("""\d+(?:[.,/]\d+)?\s+(?:cp|comprimes?|gelules?|sachets?)(?:[\s.,()]|voie|orale|le|la|au|et|matin|midi|soir|pendant|repas|mois|jours?|semaines?|qsp|\d+)+""")
/**
 * Checked against the whole folded, trimmed next line to accept it as the end of a split box
 * label.
 */
private val boxTail = Regex("")

/** Indique si `next` referme la parenthèse laissée ouverte par `label`. */
fun isPrintedBoxContinuation(label: String, next: String): Boolean =
    label.count { it == '(' } == label.count { it == ')' } + 1 &&
        boxTail.matches(liaisonFold(next.trim()))

/** Libellé imprimé, sur deux lignes quand la seconde complète la première. */
private fun printedLabel(lines: List<String>): String =
    if (lines.size >= 2 && isPrintedBoxContinuation(lines[0], lines[1])) {
        "${lines[0].trim()} ${lines[1].trim()}"
    } else {
        // String.lines() never returns an empty list, so first() is safe for the quotes passed
        // here; a single line is just trimmed.
        lines.first().trim()
    }

/** Vrai si les lignes qui suivent le libellé ne sont que des posologies imprimées. */
private fun hasOnlyPrintedDirections(lines: List<String>): Boolean {
    // A split box label occupies two product lines; every later line must then be a printed
    // direction, and a one-line quote trivially passes because nothing remains.
    val productLines = if (lines.size >= 2 && isPrintedBoxContinuation(lines[0], lines[1])) 2 else 1
    // For example ["X 5 mg", "1 cp le soir"] drops one line and accepts the second as a direction.
    return lines.drop(productLines).all { printedDirections.matches(liaisonFold(it.trim())) }
}

/** Antécédent médical courant écrit seul sur sa ligne. */
private val standaloneMedicalHistory = Regex(
    "(?:(?:ancien|ancienne|antecedent d[' ]|antecedent de|a presente un|suivi pour un)\\s*)?" +
        "(?:infarctus du myocarde|avc(?: ischemique| hemorragique)?|accident vasculaire cerebral|" +
        "asthme|hta|hypertension arterielle|diabete(?: de type [12]| type [12])?|bpco|" +
        "insuffisance (?:cardiaque|renale(?: chronique)?|respiratoire chronique)|epilepsie|" +
        "fibrillation (?:auriculaire|atriale)|maladie (?:de parkinson|d[\\u0027 ]alzheimer|de crohn)|" +
        "embolie pulmonaire|thrombose veineuse profonde|hypothyroidie|hyperthyroidie|dyslipidemie|" +
        "apnee du sommeil|bronchopneumopathie chronique obstructive)(?:\\s+(?:en |depuis )?\\d{4})?[.]?"
)

/**
 * Surgical counterpart of the pattern above, with the same optional year and final period.
 */
private val standaloneSurgery = Regex(
    "(?:appendicectomie|cholecystectomie|sigmoidectomie|hysterectomie|nephrectomie|" +
        "thyroidectomie|cesarienne|pontage coronarien|prothese totale (?:de (?:la )?hanche|du genou))" +
        "(?:\\s+(?:en |depuis )?\\d{4})?[.]?"
)

/** Catégorie d'un antécédent courant écrit seul sur sa ligne, sinon null. */
fun standaloneHistoryCategory(raw: String): MedicalDocumentCategory? {
    // The whole folded line must match, so any extra text such as a dosage or a comment makes the
    // result null.
    val line = liaisonFold(raw).trim().trimStart(*charArrayOf())
    // Medical history is tested first; for example "hta depuis 2010." matches through the optional
    // "depuis" plus four digits and the final period.
    if (standaloneMedicalHistory.matches(line)) return MedicalDocumentCategory.MEDICAL_HISTORY
    // Only reached when the medical pattern failed.
    if (standaloneSurgery.matches(line)) return MedicalDocumentCategory.SURGICAL_HISTORY
    return null
}

/**
 * Used to skip history entries whose quote is negated, e.g. "pas de diabete" matches "pas " + "d"
 * + "e" at a word end, and "absence d'asthme" matches through the apostrophe form.
 */
private val negatedHistory =
    Regex("""\b(?:pas |absence )d(?:e\b|')|\b(?:aucun(?:e)?|sans signe de|nie (?:un|une)|negatif pour)\b""")

/** Contexte interdisant l'import direct d'une liste. */
private val unsafeListContext = Regex(
    "\\b(?:allerg\\p{L}*|intoleran\\p{L}*|suspicion|suspect\\p{L}*|hypothese\\p{L}*|a exclure|" +
        "risque de|familial|familiaux|pere|mere|frere|soeur|conjoint|motif|episode actuel|" +
        "aujourd'hui|arrete\\p{L}*|suspendu\\p{L}*|a venir|ne prend plus|exemple|comparaison|" +
        "absence de|aucun|pas de)\\b"
)

/**
 * The product name before the single strength must match this whole pattern for a product outside
 * the known drug list.
 */
private val unlistedProduct = Regex("", RegexOption.IGNORE_CASE)
/**
 * Tested on the folded name, so names starting with measurement, instruction or section words such
 * as "dose" or "traitement" are refused as products.
 */
private val nonProduct = Regex("""^(?:dose|dosage|quantite|valeur|poids|tension|glycemie|resultat|total|mesure|concentration|volume|patient|schema|prendre|comprime|gelule|solution|allergie|diabete|traitement|instructions?)\b""")
/**
 * samePrintedProduct compares groups 1 and 3 as strengths and group 2 as the repeated product
 * name.
 */
private val repeatedProductLabel = Regex("")
/**
 * Groups 1 and 2 capture the two printed mg strengths, which directDrug requires to be equal.
 */
private val printedLysineSachet = Regex(
    "acide acetylsalicylique \\(sel de lysine\\) (\\d+)\\s*mg pdre p sol buv sach " +
        "\\(kardegic (\\d+)\\s*mg pdr sol buv en sachet-dose \\d+\\s*sach\\)"
)
/**
 * Each entry pairs two active ingredients with a brand; printedAssociation compares them to groups
 * 1, 3 and 5 of combinationLabel in that order.
 */
private val printedAssociations = listOf(
    PrintedAssociation(
        first = "bisoprolol",
        second = "perindopril",
        brand = "cosimprel",
    ),
    PrintedAssociation(
        first = "atorvastatine",
        second = "ezetimibe",
        brand = "liptruzet",
    ),
)
/**
 * Groups 1, 3 and 5 are the names, 2 and 4 the strengths after them, and 6 and 7 the second pair
 * of strengths.
 */
private val combinationLabel = Regex("")

/** Rubriques d'allergies et d'intolérances. */
private val pletAllergyHeading =
    Regex("""(?:allergies?(?: connues?| (?:non )?medicamenteuses?| et intolerances?)?|intolerances?(?: medicamenteuses?)?)""")

/** Rubriques dont le contenu est exclu du PLE. */
private val excludedPletHeading = Regex(
    "(?:mode de vie|habitudes? de vie|habitus|contexte social|situation sociale|autonomie|" +
        "environnement social|conditions? de vie|observations?|informations complementaires|motif|" +
        "hypotheses?(?: diagnostiques?)?|diagnostics? differentiels?)"
)

/**
 * Both sides of every line comparison go through this normalisation, so folding and trimming
 * differences cancel out.
 */
private fun cleanPrintedLine(line: String): String =
    liaisonFold(line).trim().trimStart(*charArrayOf()).trimEnd(*charArrayOf())

/**
 * Medication quotes accept active or bizone prescription headings; history quotes accept only a
 * historyHeading match of the whole cleaned line.
 */
private fun isPrintedSourceHeading(medication: Boolean, line: String): Boolean =
    if (medication) isActivePrintedPrescriptionHeading(line) || isBizonePrescriptionHeading(line)
    else historyHeading.matches(cleanPrintedLine(line))

/** La citation est l'impression exacte et son propre en-tête est observé. */
private fun MedicalDocumentBatchExtraction.hasPrintedSourceContext(
    item: MedicalDocumentEntry,
    page: Int,
    text: String = pageReadbacks[page].text,
    quote: String = item.sourceQuote.trim(),
): Boolean {
    // A blank quote cannot be located, and a pipe or tab in the quote refuses it outright.
    if (quote.isBlank() || quote.any { it in "|\t" }) return false
    // Only medication quotes whose extra lines are all printed directions may span several lines.
    val quoteLines = quote.lines()
    if (quoteLines.size > 1 &&
        (item.category != MedicalDocumentCategory.MEDICATION || !hasOnlyPrintedDirections(quoteLines))
    ) return false
    // Decides both the heading kind and which other entries count as peers in the upward walk.
    val medication = item.category == MedicalDocumentCategory.MEDICATION
    // Blank lines are dropped, so quote lines must match consecutive non-blank lines.
    val textLines = text.lines().filter { it.isNotBlank() }
    // Collects every start where all quote lines match in order; getOrNull yields null past the
    // end, so a quote running off the page fails.
    val starts = textLines.indices.filter { start ->
        quoteLines.indices.all { offset ->
            textLines.getOrNull(start + offset)?.let(::cleanPrintedLine) == cleanPrintedLine(quoteLines[offset])
        }
    }
    // Zero or several occurrences both refuse; a quote printed twice on the page is ambiguous.
    val lineIndex = starts.singleOrNull() ?: return false
    // A quote carrying its own heading before ':', e.g. "Antecedents: asthme", is accepted without
    // walking upward.
    if (':' in quote && isPrintedSourceHeading(medication, quote.substringBefore(':'))) return true

    // On remonte jusqu'à l'en-tête le plus proche en ne traversant que des
    // lignes citées seules par les autres entrées du même type.
    val otherItems = extraction.items.filter {
        // Peers are medication entries for a medication quote, or direct-history entries for a
        // history quote.
        if (medication) it.category == MedicalDocumentCategory.MEDICATION
        else it.category in directHistory
    }
    // Only one-line peer quotes, or medication quotes whose extra lines are directions, supply
    // lines that the walk may cross.
    val otherQuotes = otherItems.flatMap { candidate ->
        candidate.sourceQuote.lines().takeIf { unquoted ->
            unquoted.size == 1 || (medication && hasOnlyPrintedDirections(unquoted))
        }.orEmpty()
    }.map { cleanPrintedLine(it) }.toSet()
    // Walks upward from the line just above the quote.
    for (i in lineIndex - 1 downTo 0) {
        // The first heading of the right kind accepts the quote.
        if (isPrintedSourceHeading(medication, textLines[i])) return true
        // Un sous-titre bizone n'est admis que directement sous un en-tête bizone.
        if (medication && isBizoneSubtitle(textLines[i])) {
            // A bizone subtitle ends the walk; it is valid only when the line directly above is a
            // bizone prescription heading.
            return i > 0 && isBizonePrescriptionHeading(textLines[i - 1])
        }
        // A line no peer quotes, or any line containing ':', breaks the list; e.g. heading, peer
        // A, free text, quote stops at the free text.
        if (cleanPrintedLine(textLines[i]) !in otherQuotes || ':' in textLines[i]) {
            // Without a heading, the quote can still pass as a recognised standalone line.
            return isStandalonePrintedSource(quoteLines, item, page, textLines, lineIndex)
        }
    }
    // Reached the top of the page without a heading or a break.
    return isStandalonePrintedSource(quoteLines, item, page, textLines, lineIndex)
}

/**
 * Citation sans en-tête : admise seule si la ligne est reconnue et qu'aucune
 * ligne qui la précède ne place la liste dans un contexte exclu.
 */
private fun MedicalDocumentBatchExtraction.isStandalonePrintedSource(
    quoteLines: List<String>,
    entry: MedicalDocumentEntry,
    page: Int,
    textLines: List<String>,
    lineIndex: Int,
): Boolean {
    // Only the first quote line identifies the product or history item.
    val quoteLine = cleanPrintedLine(quoteLines.first())
    // Medication needs at least one detected prescription name; medical or surgical history must
    // be recognised as the entry's own category; every other category is refused.
    when (entry.category) {
        MedicalDocumentCategory.MEDICATION ->
            if (detectedPrescriptionMedicationNames(quoteLine).isEmpty()) return false
        MedicalDocumentCategory.MEDICAL_HISTORY,
        MedicalDocumentCategory.SURGICAL_HISTORY ->
            if (standaloneHistoryCategory(quoteLine) != entry.category) return false
        else -> return false
    }

    // Context is the primary and secondary text of every earlier page, then the current page's
    // non-blank lines up to the last quote line.
    val contextLines = buildList {
        addAll(pageReadbacks.take(page).map { it.text })
        addAll(secondaryPageTexts.take(page))
    }.asSequence().flatMap { it.lineSequence() } + textLines.take(lineIndex + quoteLines.size).asSequence()
    // One unsafe word or excluded heading anywhere in that context refuses the quote.
    return contextLines.none {
        // unsafeListContext may match inside a line, while excludedPletHeading must match the
        // whole cleaned line.
        val line = cleanPrintedLine(it)
        unsafeListContext.containsMatchIn(line) || currentEpisodeDocumentHeading(line) ||
            isBiologyDocumentHeading(line) || excludedPletHeading.matches(line)
    }
}

/** Produit imprimé hors liste connue, avec un seul dosage lisible et absent du bilan. */
private fun directlyPrintedProduct(
    item: MedicalDocumentEntry,
    batch: MedicalDocumentBatchExtraction,
    index: Int,
    page: Int,
    bilan: BilanData,
): MedicalDocumentEntry? {
    // The item must be a printed-prescription index and be located in the primary reading.
    if (index !in batch.printedPrescriptionIndexes ||
        !batch.hasPrintedSourceContext(item, page)
    ) return null
    // It must also be located in the secondary text of the page; a missing secondary page becomes
    // empty text, which cannot contain the quote.
    if (!batch.hasPrintedSourceContext(item, page, batch.secondaryPageTexts.getOrNull(page).orEmpty())) {
        return null
    }
    // The raw quote is kept as sourceQuote; the remainder after any heading becomes the entry
    // text.
    val text = item.sourceQuote.trim()
    // substringAfter returns the whole quote when there is no ':', so unheaded quotes are kept
    // intact.
    val rest = text.substringAfter(':', text).trim().trimStart(*charArrayOf())
    // Exactly one strength match is required; none or two readable strengths refuse.
    val visibleStrength = printedMedicationStrength.findAll(rest).singleOrNull() ?: return null
    // The product name is everything printed before that strength.
    val name = rest.substring(0, visibleStrength.range.first).trim()
    // A question mark anywhere in the remainder also refuses the reading.
    if (!unlistedProduct.matches(name) || nonProduct.containsMatchIn(liaisonFold(name)) ||
        '?' in rest
    ) {
        return null
    }
    // Everything after the strength must match primaryDoseRemainder entirely.
    if (!primaryDoseRemainder.matches(rest.substring(visibleStrength.range.last + 1))) return null
    // Built from the escaped name, so characters in the name act literally; matching ignores case.
    val previous = Regex("" + Regex.escape(name) + "", RegexOption.IGNORE_CASE)
    // A name already present in either treatment field is not imported again.
    if (listOf(bilan.traitements, bilan.pleTraitements).any { it.contains(previous) }) return null
    // The check at the top ensures the secondary text exists for this page, so direct indexing
    // cannot fail here.
    val primaryReading = listOf(batch.pageReadbacks[page].text, batch.secondaryPageTexts[page])
    // The name must appear on exactly one line in each reading, rejecting pages that repeat or
    // lack it.
    if (primaryReading.any {
            it.lines().count { line -> previous.containsMatchIn(line) } != 1
        }) return null

    // Returned as a medication with the single visible strength as its dose.
    return MedicalDocumentEntry(
        MedicalDocumentCategory.MEDICATION, rest, text, medicationName = name,
        dose = visibleStrength.value,
    )
}

/** Dosage d'un groupe capturé, sans espaces et avec un point décimal. */
private fun MatchResult.strengthOf(group: Int): String =
    groupValues[group].replace(" ", "").replace(',', '.')

/** Vrai si le reste de la ligne répète le même produit avec le même dosage. */
private fun samePrintedProduct(rest: String, aliases: Set<String>): Boolean {
    // The whole folded remainder must match, otherwise it is not a repeated label.
    val match = repeatedProductLabel.matchEntire(liaisonFold(rest)) ?: return false
    // strengthOf removes spaces and turns ',' into '.', so "2,5" and "2.5" compare equal.
    if (match.strengthOf(1) != match.strengthOf(3)) return false
    // The repeated name must equal a folded alias of the product, or that alias followed by one
    // fixed extra word.
    return aliases.any { alias ->
        val folded = liaisonFold(alias)
        val second = match.groupValues[2].trim()
        second == folded || second == "$folded zentiva"
    }
}

/**
 * Association connue imprimée sur une ligne : les deux principes, la marque
 * et les deux dosages répétés doivent concorder.
 */
private fun printedAssociation(line: String): PrintedAssociation? {
    // The whole folded, trimmed line must match the combination label.
    val match = combinationLabel.matchEntire(liaisonFold(line.trim())) ?: return null
    // Exactly one known association must match on both ingredients and the brand, in the listed
    // order.
    val association = printedAssociations.singleOrNull {
            it.first == match.groupValues[1] && it.second == match.groupValues[3] &&
                it.brand == match.groupValues[5]
        } ?: return null
    // Strengths are normalised and sorted, so ("5", "10") equals ("10", "5").
    fun sortedStrengths(a: String, b: String) = listOf(a.replace(',', '.'), b.replace(',', '.')).sorted()
    return if (sortedStrengths(match.groupValues[2], match.groupValues[4]) ==
        sortedStrengths(match.groupValues[6], match.groupValues[7])
    ) association else null
}

/**
 * Le nom de boîte est lu sur l'unique page par la seconde lecture, et chaque
 * relecture liée porte le même médicament actuel.
 */
private fun corroboratedBoxName(
    item: MedicalDocumentEntry,
    batch: MedicalDocumentBatchExtraction,
    pages: Set<Int>,
    index: Int,
    linked: List<SecondaryOcrReviewItem>,
    names: List<String>,
): Boolean {
    // Only single-page items can be corroborated.
    val page = pages.singleOrNull() ?: return false
    if (!batch.hasPrintedSourceContext(item, page)) return false
    val secondary = batch.secondaryPageTexts.getOrNull(page).orEmpty()
    // Drug names seen in the quote; the secondary box-name line may not introduce any other one.
    val sourceNames = detectedPrescriptionMedicationNames(item.sourceQuote).toSet()
    // Exactly one secondary line must be compatible; none or several refuse.
    val name = secondary.lineSequence()
        .filter { it.isCompatibleBoxName(names, sourceNames) }
        .singleOrNull() ?: return false
    // That secondary line must itself pass the source context check against the secondary text.
    if (!batch.hasPrintedSourceContext(item, page, secondary, name.trim())) return false
    // Every linked review item must target only this index, be a current medication and start with
    // a compatible box name; with no linked items this is true.
    return linked.all {
        it.primaryIndexes == setOf(index) &&
            it.entry.category == MedicalDocumentCategory.MEDICATION &&
            it.entry.sourceQuote.lineSequence().first().isCompatibleBoxName(names, sourceNames) &&
            documentedCurrentTreatment(it.entry)
    }
}

/**
 * Compiles a new pattern from the escaped name on each call.
 */
private fun String.containsBoxName(name: String) = Regex("" + Regex.escape(name) + "").containsMatchIn(this)

/**
 * Ligne commençant par le premier nom et contenant tous les noms, sans
 * contexte exclu ni médicament absent de la citation.
 */
private fun String.isCompatibleBoxName(names: List<String>, sourceNames: Set<String>): Boolean =
    liaisonFold(trim()).trimStart(*charArrayOf()).let { cleaned ->
        cleaned.startsWith(names.first()) &&
            names.all { cleaned.containsBoxName(it) } &&
            !unsafeListContext.containsMatchIn(cleaned) &&
            !historicalDrug.containsMatchIn(cleaned) &&
            detectedPrescriptionMedicationNames(cleaned).all { it in sourceNames }
    }

/** Forme de la ligne, emplacement de posologie masqué. */
private fun String.directDrugShape() =
    liaisonFold(doseSlot.replace(trim(), "#")).trim()

/** Médicament importable directement, ou null s'il doit être relu. */
private fun directDrug(
    item: MedicalDocumentEntry,
    batch: MedicalDocumentBatchExtraction,
    index: Int,
    pages: Set<Int>,
    exact: Boolean,
    primaryOnly: Boolean,
    linked: List<SecondaryOcrReviewItem>,
    bilan: BilanData,
): MedicalDocumentEntry? {
    val sourceQuote = item.sourceQuote.trim()
    // Exclusion words are searched in both the extracted text and the quote.
    val contextCheck = liaisonFold("${item.text}\n$sourceQuote")
    if (nonPatientDrug.containsMatchIn(contextCheck)) return null
    // Procédure ou matériel situé dans une ordonnance n'est pas un traitement.
    if (isPrescriptionDeviceLine(sourceQuote)) return null
    // A blank quote or an administrative first line is not a treatment.
    if (sourceQuote.isBlank() || isMedicalDocumentAdministrativeLine(sourceQuote.lineSequence().first())) {
        return null
    }
    // Current items take this branch; historical, planned or prescription-history items fall
    // through to the final line, which only relabels exact unlinked ones.
    if (item.category != MedicalDocumentCategory.PRESCRIPTION_HISTORY &&
        !historicalDrug.containsMatchIn(contextCheck) &&
        !plannedTreatment.containsMatchIn(contextCheck)
    ) {
        // Only documented current treatments whose scanner context is not held go on.
        if (!documentedCurrentTreatment(item) || automaticScannerContextHeld(batch, index)) return null
        // Kardégic imprimé avec son sel de lysine, aux deux dosages identiques.
        printedLysineSachet.matchEntire(liaisonFold(printedLabel(sourceQuote.lines())))?.let {
            // Any failed condition leaves this block through return@let, so the quote still goes
            // through the association and single-name checks below.
            if (it.groupValues[1] != it.groupValues[2] ||
                (!primaryOnly && !exact) || pages.size != 1 || linked.isNotEmpty() ||
                !batch.hasPrintedSourceContext(item, pages.single()) ||
                (!primaryOnly && !batch.hasPrintedSourceContext(item, pages.single(), batch.secondaryPageTexts[pages.single()])) ||
                treatmentAlreadyRecorded(bilan, item.copy(medicationName = "Aspirine")) != DocumentComparison.EMPTY
            ) return@let
            // Accepted as uncertain without a dose, since only the strength is printed.
            return MedicalDocumentEntry(
                MedicalDocumentCategory.MEDICATION,
                "Kardégic — posologie indéterminée", sourceQuote, medicationName = "Kardégic",
                uncertain = true, uncertaintyReason = "Posologie non corroborée.",
            )
        }
        // Once a line matches a known association, this block always returns, either null or the
        // combined entry.
        printedAssociation(printedLabel(sourceQuote.lines()))?.let { association ->
            val names = listOf(association.first, association.second, association.brand)
            // Box-name corroboration needs a secondary reading, so it is never tried for
            // primary-only items.
            val boxCorroborated = !primaryOnly &&
                corroboratedBoxName(item, batch, pages, index, linked, names)
            // Several pages always refuse; without corroboration, linked reviews or an inexact
            // two-reading read also refuse.
            if (pages.size != 1 ||
                (!boxCorroborated && (linked.isNotEmpty() || (!primaryOnly && !exact)))
            ) return null
            // A single page is guaranteed by the check above.
            val page = pages.single()
            // The secondary context check is waived when the box name was already corroborated on
            // that reading.
            if (!batch.hasPrintedSourceContext(item, page) ||
                (!primaryOnly && !boxCorroborated && !batch.hasPrintedSourceContext(item, page, batch.secondaryPageTexts[page]))
            ) return null
            // Stored treatments are both free-text fields plus the quotes of stored medication
            // items.
            val stored = listOf(bilan.traitements, bilan.pleTraitements) +
                bilan.medicalDocuments.orEmpty().flatMap { doc ->
                    doc.items.filter { it.category == MedicalDocumentCategory.MEDICATION }
                        .map { it.sourceQuote }
                }
            // Any ingredient or brand appearing as a substring of a stored folded text means the
            // association is already known.
            if (stored.any {
                    val folded = liaisonFold(it)
                    names.any { name -> folded.contains(name) }
                }) return null
            // Une association ne double pas un principe actif déjà enregistré.
            if (detectedPrescriptionMedicationNames(sourceQuote).any {
                    // Each detected molecule is checked alone by swapping it in as the medication
                    // name.
                    val sameActiveMolecule = item.copy(medicationName = it)
                    treatmentAlreadyRecorded(bilan, sameActiveMolecule) !=
                        DocumentComparison.EMPTY
                }
            ) return null
            // Builds the brand in upper case followed by the two ingredients in parentheses joined
            // by " + ".
            val name = "${association.brand.uppercase()} (${association.first} + ${association.second})"
            return MedicalDocumentEntry(
                MedicalDocumentCategory.MEDICATION, "$name — posologie indéterminée",
                sourceQuote, medicationName = name, uncertain = true,
                uncertaintyReason = "Association imprimée sur une seule ligne.",
            )
        }
        // Known prescription names found in the quote drive the remaining checks.
        val names = detectedPrescriptionMedicationNames(sourceQuote)
        // With no known name, a single exact unlinked page and no extracted name, the
        // unlisted-product path decides alone.
        if (names.isEmpty() && pages.size == 1 && exact && linked.isEmpty() &&
            item.medicationName.isBlank()
        ) {
            return directlyPrintedProduct(item, batch, index, pages.single(), bilan)
        }
        // Exactly one known name is required; none or several refuse.
        val name = names.singleOrNull() ?: return null
        // An extracted name that disagrees with the detected one refuses.
        if (item.medicationName.isNotBlank() && item.medicationName != name) return null
        if (treatmentAlreadyRecorded(bilan, item.copy(medicationName = name)) != DocumentComparison.EMPTY) return null

        // Aliases of the name plus the name itself.
        val aliasSource = prescriptionMedicationAliases[name].orEmpty() + name
        // Alias le plus long retrouvé dans la citation, tel qu'il y est écrit.
        val rawAlias = aliasSource.sortedByDescending { it.length }.firstNotNullOfOrNull { alias ->
            val range = Regex("" + Regex.escape(liaisonFold(alias)) + "").find(liaisonFold(sourceQuote))?.range
            // Longest aliases are tried first so a longer alias wins over a shorter one it
            // contains; the folded range is applied to the raw quote and skipped if it falls past
            // its end.
            if (range == null || range.last >= sourceQuote.length) null else sourceQuote.substring(range)
        } ?: return null
        // Retire l'en-tête d'ordonnance placé avant `:`.
        val firstLine = sourceQuote.lineSequence().first().trim().trimStart(*charArrayOf())
        // The part before ':' is stripped only when it is an active printed prescription heading.
        val sourceRemainder = if (
            isActivePrintedPrescriptionHeading(firstLine.substringBefore(':')) && ':' in firstLine
        ) {
            firstLine.substringAfter(':').trim()
        } else {
            firstLine
        }
        // The alias must open the remainder; a name in the middle of a line refuses.
        if (!sourceRemainder.startsWith(rawAlias, ignoreCase = true)) return null
        // What follows the alias is checked as a repeated label, a dose remainder or a dose slot.
        val remainder = sourceRemainder.substring(rawAlias.length).trim()
        val repeated = repeatedProductLabel.matchEntire(liaisonFold(remainder))
        // Repeated box labels need a secondary reading, equal strengths and a corroborated box
        // name, and apply only to readings that are not clean exact unlinked ones.
        if (!primaryOnly && repeated != null && samePrintedProduct(remainder, aliasSource) &&
            corroboratedBoxName(
                item, batch, pages, index, linked, listOf(liaisonFold(rawAlias), repeated.groupValues[2].trim()),
            ) &&
            (!exact || linked.isNotEmpty() || item.uncertain)
        ) {
            return MedicalDocumentEntry(
                MedicalDocumentCategory.MEDICATION, "$rawAlias — posologie indéterminée",
                sourceQuote, medicationName = rawAlias, uncertain = true,
                uncertaintyReason = "Nom concordant sur la page.",
            )
        }
        // Without any secondary text the item must sit on one located page with no linked reviews
        // and an acceptable remainder.
        if (primaryOnly) {
            if (pages.size != 1 || !batch.hasPrintedSourceContext(item, pages.single()) || linked.isNotEmpty() ||
                (!primaryDoseRemainder.matches(remainder) && !samePrintedProduct(remainder, aliasSource)) ||
                item.uncertaintyReason.let {
                    // Uncertainty reasons mentioning a stop or several lines refuse the item.
                    it.contains("arrêt", ignoreCase = true) ||
                        it.contains("plusieurs lignes", ignoreCase = true)
                }
            ) return null
            // Accepted as uncertain, with no dose.
            return MedicalDocumentEntry(
                MedicalDocumentCategory.MEDICATION, "$rawAlias — posologie indéterminée",
                sourceQuote, medicationName = rawAlias, uncertain = true,
                uncertaintyReason = "Posologie non corroborée.",
            )
        }
        // A clean reading: exact on both readings, certain, unlinked and without '?'.
        if (exact && !item.uncertain && linked.isEmpty() && '?' !in sourceQuote) {
            // Each page must locate the quote in both its primary and its secondary text.
            pages.forEach { page ->
                if (!batch.hasPrintedSourceContext(item, page) ||
                    !batch.hasPrintedSourceContext(
                        item, page, batch.secondaryPageTexts.getOrNull(page).orEmpty(),
                    )
                ) {
                    return null
                }
            }
            // The dose is kept only if non-blank and literally in the quote; e.g. dose "5mg" with
            // quote "X 5 mg" becomes empty.
            return MedicalDocumentEntry(
                MedicalDocumentCategory.MEDICATION, sourceQuote, sourceQuote, medicationName = rawAlias,
                dose = item.dose.takeIf(String::isNotBlank)?.takeIf { it in sourceQuote }.orEmpty(),
            )
        }
        // Exactly one dose slot must follow any heading.
        val slot = doseSlot.findAll(sourceRemainder).singleOrNull() ?: return null
        // Multi-line quotes and indexes outside the printed prescriptions refuse.
        if ('\n' in sourceQuote || index !in batch.printedPrescriptionIndexes) return null
        val aliasStart = slot.range.first
        val printedName = sourceRemainder.substring(0, aliasStart).trim()
        // Only the alias may precede the dose slot.
        if (!printedName.equals(rawAlias, ignoreCase = true)) return null
        // Linked reviews must be medications tied to this index alone.
        if (linked.any {
                it.entry.category != MedicalDocumentCategory.MEDICATION || it.primaryIndexes != setOf(index)
            }) return null
        // Lines that differ only inside the dose slot share the same shape.
        val shape = sourceQuote.directDrugShape()
        // Chaque page doit porter, en seconde lecture, une seule ligne du même
        // médicament et de même forme, dans son propre contexte imprimé.
        pages.forEach { page ->
            val secondary = batch.secondaryPageTexts.getOrNull(page).orEmpty()
            // The secondary line must list exactly the same detected names, in the same order.
            val printed = secondary.lineSequence()
                .filter { detectedPrescriptionMedicationNames(it) == names }
                .singleOrNull() ?: return null
            // That line must have the same shape as the quote.
            if (printed.directDrugShape() != shape) return null
            // Both the quote and the secondary line must be located in their own readings.
            if (!batch.hasPrintedSourceContext(item, page) ||
                !batch.hasPrintedSourceContext(item, page, secondary, printed.trim())
            ) return null
        }
        // Every linked review quote must share the shape too.
        if (linked.any { it.entry.sourceQuote.directDrugShape() != shape }) return null
        // Only uncertain, linked or questioned readings are accepted on this path.
        if (item.uncertain || linked.isNotEmpty() || '?' in sourceQuote) {
            if (item.uncertaintyReason.let {
                    it.contains("arrêt", ignoreCase = true) ||
                        it.contains("plusieurs lignes", ignoreCase = true)
                }
            ) return null
            return MedicalDocumentEntry(
                MedicalDocumentCategory.MEDICATION, "$rawAlias — posologie indéterminée",
                sourceQuote, medicationName = rawAlias, uncertain = true,
                uncertaintyReason = "Posologie non établie par les lectures.",
            )
        }
        // A certain, unlinked reading that was not exact is refused.
        return null
    }
    // Historical or planned items are kept only as prescription history when exact and unlinked.
    return if (exact && linked.isEmpty()) item.copy(category = MedicalDocumentCategory.PRESCRIPTION_HISTORY)
    else null
}

/**
 * Lignes de chaque lecture situées dans une rubrique exclue du PLE, en-tête
 * compris. Les lignes des rubriques d'allergie sont aussi ajoutées à `allergens`.
 */
private fun excludedPletSourceLines(
    readings: List<String>,
    allergens: MutableSet<String>,
): List<Set<String>> {
    // The state lives outside the map, so a section still open at the end of one reading carries
    // into the next.
    var exclusion = false
    var allergy = false
    // One set per reading, in the same order as the readings.
    return readings.map { reading ->
        val lines = mutableSetOf<String>()
        liaisonFold(reading).lineSequence().map { it.trim() }.filter { it.isNotBlank() }
            .forEach { line ->
            val heading = line.substringBefore(':').trim()
            // An allergy heading opens exclusion and also starts allergen collection.
            if (pletAllergyHeading.matches(heading)) {
                exclusion = true
                allergy = true
            } else if (excludedPletHeading.matches(heading) || isBiologyDocumentHeading(heading) ||
                currentEpisodeDocumentHeading(heading)
            ) {
                // Other excluded headings stop allergen collection but keep excluding.
                allergy = false
                exclusion = true
            } else if (exclusion && (
                    isBizonePrescriptionHeading(heading) ||
                        isActivePrintedPrescriptionHeading(heading) ||
                        historyHeading.matches(heading) || isStoppedPrescriptionHeading(heading) ||
                        isPrescriptionFormHeading(heading) || plannedTreatment.containsMatchIn("$heading:")
                    )
            ) {
                // Only while excluding, a treatment, history or prescription heading closes the
                // section; ':' is appended because plannedTreatment requires it.
                exclusion = false
                allergy = false
            }
            // The heading line itself is included, since the flags are set before adding.
            if (exclusion) lines += line
            // Allergen lines skip administrative lines and are shared across all readings.
            if (allergy && !isMedicalDocumentAdministrativeLine(line)) allergens += line
        }
        // Stored lines are folded and trimmed, so callers must compare folded, trimmed quote
        // lines.
        lines
    }
}

/**
 * Filtre déterministe de la phase directe.
 */
internal fun directScannerImport(
    batch: MedicalDocumentBatchExtraction,
    bilan: BilanData,
    treatmentsOnly: Boolean = false,
): ConfirmedMedicalDocumentSelection {
    // Returned unchanged whenever the whole batch is refused.
    val empty = ConfirmedMedicalDocumentSelection(emptyList(), emptyList(), emptyList())
    if (!directScannerPatientAllowsImport(batch, bilan)) return empty
    // One secondary review hash that fails the pattern refuses the whole batch.
    if (batch.secondaryReview.any { !Regex("").matches(it.sourceHash) }) return empty
    // The routed batch is used for every later check instead of the input batch.
    val routed = routeExpiredPrescriptions(batch)
    val preselected =
        automaticScannerImportSelection(routed, bilan, treatmentsOnly)
    // treatmentsOnly limits imports to medication categories.
    val eligible = if (treatmentsOnly) medicationDocumentCategories else directPletCategories
    // Lignes des rubriques d'allergie, servant à écarter les médicaments qui y sont cités.
    val allergenLines = LinkedHashSet<String>()
    // Primary and secondary readings share one allergen set.
    val primaryExcluded = excludedPletSourceLines(routed.pageReadbacks.map { it.text }, allergenLines)
    val secondaryExcluded = excludedPletSourceLines(routed.secondaryPageTexts, allergenLines)
    // Per page, the union of both readings' excluded lines; a missing secondary page adds nothing.
    val excludedSourceLines = primaryExcluded.mapIndexed { page, primary ->
        primary + secondaryExcluded.getOrNull(page).orEmpty()
    }
    // An empty allergen text skips all allergy filtering below.
    val allergenText = allergenLines.joinToString("\n")
    val allergenNames = detectedPrescriptionMedicationNames(allergenText)
    val imported = mutableListOf<MedicalDocumentEntry>()
    // Kept parallel to imported: one page set per imported entry.
    val provenance = mutableListOf<Set<Int>>()
    val enteredKeys = mutableSetOf<String>()
    // The index also keys sourcePages, review primaryIndexes and printedPrescriptionIndexes.
    routed.extraction.items.forEachIndexed { index, original ->
        if (original.category !in eligible) return@forEachIndexed
        // Negated history, such as "pas de diabete", is never imported.
        if (original.category in directHistory &&
            negatedHistory.containsMatchIn(liaisonFold(original.sourceQuote))
        ) return@forEachIndexed
        val pages = routed.sourcePages.getOrNull(index).orEmpty()
        // Items with no source page, or with any page whose primary readback is missing or blank,
        // are skipped.
        if (pages.isEmpty() || pages.any { routed.pageReadbacks.getOrNull(it)?.text.isNullOrBlank() }) {
            return@forEachIndexed
        }
        if (original.sourceQuote.isBlank()) return@forEachIndexed
        // Une ligne citée dans une rubrique exclue du PLE n'est pas importée.
        val quoteLines = liaisonFold(original.sourceQuote).lineSequence().map { it.trim() }
        // Pages passed the check above, so each has a primary readback and therefore an
        // excluded-line entry.
        if (pages.any { page -> quoteLines.any { it in excludedSourceLines[page] } }) {
            return@forEachIndexed
        }
        // Secondary review items that name this index.
        val linked = routed.secondaryReview.filter { index in it.primaryIndexes }
        // La citation est relue à l'identique par les deux lectures de chaque page.
        val exact by lazy(LazyThreadSafetyMode.NONE) {
            // Computed only when a branch reads it; true when both readings of every page read the
            // quote.
            pages.all { page ->
                automaticScannerQuoteRead(original.sourceQuote, routed.pageReadbacks[page].text) &&
                    automaticScannerQuoteRead(
                        original.sourceQuote,
                        routed.secondaryPageTexts.getOrNull(page).orEmpty(),
                    )
            }
        }
        // True when no source page has secondary text.
        val primaryOnly = pages.all { page -> routed.secondaryPageTexts.getOrNull(page).orEmpty().isBlank() }
        // A mixed current-and-upcoming section without a date cannot be tied to a period.
        val mixedMedication = original.category == MedicalDocumentCategory.MEDICATION &&
            mixedTreatmentPeriod.containsMatchIn(liaisonFold(original.text)) && original.date.isBlank()
        // The first matching branch wins, so preselection is checked before directDrug.
        val validated = when {
            mixedMedication -> null
            // Preselected items are kept as they stand unless their text marks a planned
            // treatment.
            index in preselected && !plannedTreatment.containsMatchIn(liaisonFold(original.text)) -> original
            original.category in medicationDocumentCategories ->
                directDrug(original, routed, index, pages, exact, primaryOnly, linked, bilan)
            // From here only history remains; linked reviews or held context refuse it.
            linked.isNotEmpty() || automaticScannerContextHeld(routed, index) -> null
            // Exact history needing clinical context review is kept as it stands.
            original.category in directHistory && exact &&
                needsClinicalContextReview(original.sourceQuote) -> original
            // Single-page primary-only history must be located in print and contain letters, no
            // '?', and be certain or need clinical review.
            original.category in directHistory && primaryOnly && pages.size == 1 &&
                routed.hasPrintedSourceContext(original, pages.single()) ->
                original.takeIf {
                    it.sourceQuote.any(Char::isLetter) && '?' !in it.sourceQuote &&
                        (!it.uncertain || needsClinicalContextReview(it.sourceQuote))
                }
            else -> null
        } ?: return@forEachIndexed

        // Un médicament cité dans une rubrique d'allergie du document n'est pas importé.
        if (validated.category == MedicalDocumentCategory.MEDICATION && allergenText.isNotEmpty()) {
            // A blank name falls back to the quote for name detection.
            val medicationName = validated.medicationName
            // Any ingredient or brand of a printed association found in the allergen text drops
            // the entry.
            printedAssociation(printedLabel(validated.sourceQuote.lines()))
                ?.takeIf { association ->
                    listOf(association.brand, association.first, association.second).any {
                        it in allergenText
                    }
                }?.let { return@forEachIndexed }
            // Drops the entry when its detected names share one with the allergen section.
            if (allergenNames.isNotEmpty() &&
                detectedPrescriptionMedicationNames(medicationName.ifBlank { validated.sourceQuote })
                    .any { it in allergenNames }
            ) return@forEachIndexed
            // Also drops it when the escaped folded name occurs in the allergen text.
            if (medicationName.isNotBlank() &&
                Regex("" + Regex.escape(liaisonFold(medicationName)) + "")
                    .containsMatchIn(allergenText)
            ) return@forEachIndexed
        }
        // La première entrée d'une même clé l'emporte.
        val key = medicalDocumentEntryKey(validated)
        // add returns false for a repeated key, so the first entry wins; imported and provenance
        // grow together to stay aligned.
        if (enteredKeys.add(key)) {
            imported += validated; provenance += pages
        }
    }
    // The middle list is always empty in this selection.
    return ConfirmedMedicalDocumentSelection(imported, emptyList(), provenance)
}
