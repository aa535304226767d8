/*
 * Sorts medication entries read from printed French prescriptions. Each line is lowercased and
 * stripped of accents, then matched against French wording. routeExpiredPrescriptions passes every
 * item of a batch through routePrescriptionPeriod. That function reads labeled and inline start
 * and end dates plus written stop mentions. It moves ended, not-yet-started or stopped medications
 * to PRESCRIPTION_HISTORY and marks unreadable periods or doubtful stops as uncertain. The other
 * predicates classify single lines, such as device supplies, instructions, headings, bare stops
 * and stops wrapped across two lines.
 */
package fr.jaldeza.app

import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A day and month of one or two digits and a four-digit year, separated by /, . or - with optional
 * spaces. The two separators may differ here; writtenPrescriptionDate enforces that they match.
 */
private const val prescriptionDateToken = "[0-9]{1,2}\\s*[/.-]\\s*[0-9]{1,2}\\s*[/.-]\\s*[0-9]{4}"
/**
 * An optional "uniquement" or "seulement", then a condition word or a delay such as "dans 3 jours"
 * or "apres 48 h". It is used only anchored or in a lookahead, to spot text that opens with a
 * condition.
 */
private const val stopConditionPrefix = "(?:(?:uniquement|seulement)\\h+)?" +
    "(?:si\\b|s['’](?:il|elle)|en cas\\b|sauf\\b|a condition\\b|" +
    "(?:dans|apres|au\\h+bout\\h+de)\\h+\\d+\\h*" +
    "(?:h(?:eures?)?|j(?:ours?)?|sem(?:aines?)?)\\b)"
private const val stopDelay = "(?:dans|apres|au\\h+bout\\h+de)\\h+\\d+\\h*(?:h(?:eures?)?|j(?:ours?)?|sem(?:aines?)?)\\b"
/**
 * Captures the label and date of "debut : 01/03/2024". The trailing lookahead stops a longer digit
 * run from matching on its first four digits.
 */
private val labeledPrescriptionDate =
    Regex("\\b(debut|fin)\\s*:\\s*($prescriptionDateToken)(?![0-9])")
/**
 * Two dates joined by a dash variant or by "a", "au" or "à", e.g. "01/03/2024 au 31/03/2024". The
 * lookarounds keep matches from starting or ending inside a longer number.
 */
private val inlinePrescriptionPeriod = Regex(
    "(?<![0-9])($prescriptionDateToken)\\s*(?:[-‐‑–—]|\\s+[aà](?:u)?\\s+)\\s*" +
        "($prescriptionDateToken)(?![0-9])",
)
/**
 * Same shape as a date token, but the letters o, i and l are also accepted in digit positions.
 */
private const val damagedPrescriptionDateToken = "[0-9oil]{1,2}\\s*[/.-]\\s*[0-9oil]{1,2}\\s*[/.-]\\s*[0-9oil]{4}"
private val damagedInlinePrescriptionPeriod = Regex(
    "(?<![0-9])($damagedPrescriptionDateToken)\\s*(?:[-‐‑–—]|\\s+a(?:u)?\\s+)\\s*" +
        "($damagedPrescriptionDateToken)(?![0-9])",
)
private val whitespace = Regex("\\s+")
private val writtenStopWord = Regex("\\b(?:stop|stoppe(?:e)?s?|interrompu(?:e)?s?|" +
    "termine(?:e)?s?|arrete(?:e)?s?|suspendu(?:e)?s?)\\b")
/**
 * Words that negate, condition or postpone a stop when they come before the stop word in the same
 * clause, as in "pas arrete" or "sera arrete".
 */
private val qualifiedStopBefore = Regex(
    "\\b(?:non|pas|jamais|aucun(?:e)?|sans|ni|si|sauf|" +
        "peut|pourrait|sera|serait|seront|seraient|" +
        "doit|devra|devrait)\\b",
)
/**
 * Conditions, delays, later points such as "a J+3", and restart wording. Any of these in a clause
 * makes its stop uncertain.
 */
private val qualifiedStopClause = Regex(
    "\\b(?:si\\b|s['’](?:il|elle)|sauf\\b|a condition\\b|en cas\\b|demain\\b|" +
        "plus tard\\b|a partir\\b|" +
        "(?:dans|apres|au\\h+bout\\h+de)\\h+\\d+\\h*" +
        "(?:h(?:eures?)?|j(?:ours?)?|sem(?:aines?)?)\\b|" +
        "a\\s+j\\s*\\+?\\s*\\d+\\b|repris\\b|reintroduit\\b|" +
        "reprendre\\b|reprise\\b|poursuivre\\b)",
)
private val restartAfterStop = Regex("\\b(?:repris(?:e)?|reintroduit(?:e)?|reprendre)\\b")
/**
 * Infinitives express an instruction to stop rather than a recorded stop, so a clause containing
 * one is always uncertain.
 */
private val stopDirective = Regex("\\b(?:stopper|arreter|interrompre|suspendre)\\b")
/**
 * Clause breaks are semicolons, line breaks, and a period or exclamation mark followed by
 * whitespace or the end, so "1.5" is not split.
 */
private val stopClauseBoundary = Regex("[;]|[.!](?=\\s|$)|\\r?\\n")
/**
 * Replaced by a space so that "metformine arretee\nsi ..." stays a single clause.
 */
private val continuedStopCondition = Regex("\\r?\\n\\h*(?=$stopConditionPrefix)")
private val beginsStopCondition = Regex("^$stopConditionPrefix")
private val continuedAfterComma = Regex(",\\h*\\r?\\n\\h*")

/**
 * Lowercases with the French locale, decomposes to NFD and removes combining marks, so "Arrêtée"
 * becomes "arretee".
 */
private fun prescriptionFold(text: String): String =
    Normalizer.normalize(text.lowercase(Locale.FRANCE), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")

/**
 * True when the line names glucose or injection supplies such as strips, lancets, sensors, a
 * glucose meter or pen needles.
 */
internal fun isPrescriptionDeviceLine(line: String): Boolean =
    Regex(
        "\\b(?:bandelettes?|bdlettes?|lancettes?|capteurs?|" +
            "lecteur(?: de)? glycemie|aiguilles? " +
            "(?:steriles? (?:usage unique )?)?(?:pour )?stylo|" +
            "aiguilles? pour (?:stylo )?injecteur)\\b",
    ).containsMatchIn(prescriptionFold(line))

internal fun isDeviceInstructionLine(line: String): Boolean =
    Regex("^\\s*(?:prendre|utiliser|changer)\\b").containsMatchIn(prescriptionFold(line))

/**
 * Returns the line unchanged when it opens with a "Début :" or "Fin :" label, otherwise null.
 */
internal fun prescriptionPeriodLine(line: String): String? =
    line.takeIf { Regex("^\\s*(?:debut|fin)\\s*:").containsMatchIn(prescriptionFold(it)) }

private fun writtenPrescriptionDate(text: String): LocalDate? {
    // Spaces are removed first, and the backreference \2 forces both separators to be the same. So
    // "01 / 03 / 2024" parses, but "01/03-2024" returns null.
    val match = Regex("([0-9]{1,2})([/.-])([0-9]{1,2})\\2([0-9]{4})")
        .matchEntire(text.replace(whitespace, ""))
        ?: return null
    // LocalDate.of throws on impossible values such as 31/02/2024 or 12/13/2024; runCatching turns
    // those into null.
    return runCatching {
        LocalDate.of(
            match.groupValues[4].toInt(),
            match.groupValues[3].toInt(),
            match.groupValues[1].toInt(),
        )
    }.getOrNull()
}

/**
 * True when two consecutive lines form one stop with its condition on the other line. The
 * condition may follow the stop, or come first when that line ends with a comma. The stop side
 * must hold a stop word or directive and name exactly one medication, and the condition side must
 * name none.
 */
internal fun isWrappedPrescriptionStop(first: String, next: String): Boolean {
    val leading = prescriptionFold(first.trim())
    val following = prescriptionFold(next.trim())
    // A first line ending in ., ;, ! or ? is a finished sentence and is never joined.
    if (leading.isBlank() || following.isBlank() || leading.last() in ".;!?") return false
    val (condition, stop) = when {
        beginsStopCondition.containsMatchIn(following) -> following to leading
        leading.endsWith(',') && beginsStopCondition.containsMatchIn(leading) -> leading to following
        else -> return false
    }
    return (writtenStopWord.containsMatchIn(stop) || stopDirective.containsMatchIn(stop)) &&
        detectedPrescriptionMedicationNames(stop).size == 1 &&
        detectedPrescriptionMedicationNames(condition).isEmpty()
}

/**
 * Matches a line that is only a stop word with optional closing punctuation, e.g. "Arrêté.", so no
 * medication is named.
 */
internal fun isUnattributedPrescriptionStop(line: String): Boolean =
    Regex(
        "^\\s*(?:stop|stoppe(?:e)?|interrompu(?:e)?|" +
            "termine(?:e)?|arrete(?:e)?|suspendu(?:e)?)\\s*[.!?:]?\\s*$",
    ).matches(prescriptionFold(line))

/** Classifies the stop mentions of an entry clause by clause; any doubtful clause makes the whole result uncertain. */
private fun writtenPrescriptionStop(
    item: MedicalDocumentEntry,
    asOf: LocalDate,
): WrittenPrescriptionStop {
    val candidates = listOf(item.text, item.sourceQuote).distinct()
    // The loop only acts as a gate. At the first candidate with a stop word or directive, every
    // candidate is split and classified, and the loop returns.
    for (candidate in candidates) {
        val folded = prescriptionFold(candidate)
        if (!writtenStopWord.containsMatchIn(folded) && !stopDirective.containsMatchIn(folded)) {
            continue
        }
        return candidates
            .flatMap { source ->
                val sourceMedicationCount =
                    detectedPrescriptionMedicationNames(source).size
                prescriptionFold(source)
                    .replace(continuedStopCondition, " ")
                    .replace(continuedAfterComma, ", ")
                    .split(stopClauseBoundary)
                    .mapNotNull { clause ->
                        val explicitStop = writtenStopWord.find(clause)
                        val hasStopDirective = stopDirective.containsMatchIn(clause)
                        val reintroduced = restartAfterStop.containsMatchIn(clause)
                        if (explicitStop == null && !hasStopDirective && !reintroduced) {
                            return@mapNotNull null
                        }
                        val namedMedications = detectedPrescriptionMedicationNames(clause)
                        // A clause naming only other medications concerns them and is dropped.
                        // When the entry has no medication name, nothing is dropped here.
                        val mismatchedMedication = item.medicationName.isNotBlank() &&
                            namedMedications.isNotEmpty() &&
                            namedMedications.none {
                                it.equals(item.medicationName, ignoreCase = true)
                            }
                        if (mismatchedMedication) return@mapNotNull null
                        val unattributedCombinationStop =
                            namedMedications.isEmpty() && sourceMedicationCount > 1
                        if (hasStopDirective || reintroduced ||
                            namedMedications.size > 1 ||
                            unattributedCombinationStop ||
                            clause.contains('?') || qualifiedStopClause.containsMatchIn(clause)
                        ) {
                            return@mapNotNull WrittenPrescriptionStop.UNCERTAIN
                        }
                        // At this point there is no directive and no restart, so the gate above
                        // guarantees a stop-word match.
                        val stopMatch = checkNotNull(explicitStop)
                        val before = clause.substring(0, stopMatch.range.first)
                        val after = clause.substring(stopMatch.range.last + 1)
                        // A stop dated after asOf is planned, not done. For example, "stop le
                        // 20/05/2025" with asOf 2025-05-10 gives UNCERTAIN.
                        val futureDate = Regex("\\b(?:le|au)\\s+($prescriptionDateToken)")
                            .findAll(after)
                            .mapNotNull { writtenPrescriptionDate(it.groupValues[1]) }
                            .any { it.isAfter(asOf) }
                        if (qualifiedStopBefore.containsMatchIn(before) || futureDate) {
                            WrittenPrescriptionStop.UNCERTAIN
                        } else WrittenPrescriptionStop.STOPPED
                    }
            }.let { outcomes ->
                when {
                    // One uncertain clause outweighs any stopped ones. NONE results when every
                    // clause was dropped.
                    WrittenPrescriptionStop.UNCERTAIN in outcomes ->
                        WrittenPrescriptionStop.UNCERTAIN
                    WrittenPrescriptionStop.STOPPED in outcomes ->
                        WrittenPrescriptionStop.STOPPED
                    else -> WrittenPrescriptionStop.NONE
                }
            }
    }
    return WrittenPrescriptionStop.NONE
}

/**
 * Matches headings like "Traitements arrêtés sur les 30 derniers jours :", with the colon
 * optional.
 */
internal fun isStoppedPrescriptionHeading(line: String): Boolean =
    Regex(
        "^\\s*traitements?\\s+(?:arretes?|suspendus?|termines?|interrompus?)" +
            "(?:\\s+sur\\s+les\\s+[0-9]+\\s+derniers?\\s+jours?)?\\s*:?\\s*$",
    ).matches(prescriptionFold(line))

internal fun isPrescriptionFormHeading(line: String): Boolean =
    Regex(
        "^\\s*(?:comprimes? et gelules?|gouttes,? sirops et sachets|" +
            "injectables?|collyres?|autres traitements?)\\s*:?\\s*$",
    ).matches(prescriptionFold(line))

internal fun routeExpiredPrescriptions(
    batch: MedicalDocumentBatchExtraction,
    asOf: LocalDate = LocalDate.now(),
): MedicalDocumentBatchExtraction {
    // Each item is routed with the same asOf, then the rebuilt batch is handed to
    // reviewScannedTreatmentDuplicates.
    return batch.extraction.items.map { routePrescriptionPeriod(it, asOf) }
        .let { reviewScannedTreatmentDuplicates(batch.copy(extraction = batch.extraction.copy(items = it))) }
}

/** Moves finished or stopped medications to the prescription history and flags unreadable periods or doubtful stops. */
internal fun routePrescriptionPeriod(
    item: MedicalDocumentEntry,
    asOf: LocalDate = LocalDate.now(),
): MedicalDocumentEntry {
    if (item.category != MedicalDocumentCategory.MEDICATION) return item
    val foldedDate = prescriptionFold(item.date)
    val labeledMatches = labeledPrescriptionDate.findAll(foldedDate).toList()
    val labeled = labeledMatches.map { it.groupValues[1] to it.groupValues[2] }
    // Every "debut :" or "fin :" label must begin a complete labeled match. "Fin : en cours" has
    // no date, so it sets malformedPeriod.
    val malformedPeriod = generateSequence(Regex("\\b(?:debut|fin)\\s*:").find(foldedDate)) {
        it.next()
    }.any { label -> labeledMatches.none { it.range.first == label.range.first } }
    val firstLine = item.text.lineSequence().firstOrNull().orEmpty()
    val inline = inlinePrescriptionPeriod.findAll(prescriptionFold(firstLine))
        .map { it.groupValues[1] to it.groupValues[2] }
        .distinct()
        .toList()
    // A date is kept only when every labeled and inline mention agrees on it.
    fun date(label: String, select: (Pair<String, String>) -> String): LocalDate? =
        (labeled.filter { it.first == label }.map { it.second } + inline.map(select))
            .map(::writtenPrescriptionDate)
            .distinct()
            .singleOrNull()
    // date returns null when the value is absent, unparseable or conflicting. A labeled 01/03/2024
    // plus an inline 02/03/2024 leaves two distinct values, so start is null.
    val start = date("debut", Pair<String, String>::first)
    val end = date("fin", Pair<String, String>::second)
    // Damaged periods are searched only when no clean inline period was found.
    val damagedInline = if (inline.isEmpty()) {
        damagedInlinePrescriptionPeriod.findAll(prescriptionFold(firstLine)).toList()
    } else emptyList()
    // The end is kept only when the single damaged match has a clean end side. "0l/03/2024 -
    // 31/03/2024" yields 31/03/2024, and the damaged start is ignored.
    val damagedPeriodEnd = damagedInline.singleOrNull()?.groupValues?.get(2)?.replace(whitespace, "")
        ?.takeIf { Regex(prescriptionDateToken).matches(it) }
        ?.let(::writtenPrescriptionDate)
    // && binds tighter than ||. The period is invalid when a label or inline period exists but no
    // agreed date does, when start is after end, or when any damaged period is found.
    val invalidOrEmptyDates = malformedPeriod ||
        damagedInline.isNotEmpty() ||
        (Regex("\\bdebut\\s*:").containsMatchIn(foldedDate) || inline.isNotEmpty()) && start == null ||
        (Regex("\\bfin\\s*:").containsMatchIn(foldedDate) || inline.isNotEmpty()) && end == null ||
        start != null && end != null && start.isAfter(end)
    val writtenStop = writtenPrescriptionStop(item, asOf)
    val stoppedHeading = prescriptionFold(firstLine).startsWith("traitements arretes :") &&
        writtenStop != WrittenPrescriptionStop.UNCERTAIN
    // With valid dates, an end before asOf or a start after asOf counts as ended. For example,
    // 01/03/2024 to 31/03/2024 with asOf 10/04/2024 is ended.
    val ended = !invalidOrEmptyDates &&
        (end?.isBefore(asOf) == true || start?.isAfter(asOf) == true)
    // Lets a damaged period still route to history when its clean end is past and agrees with any
    // labeled end and start.
    val damagedPeriodEnded =
        damagedPeriodEnd?.isBefore(asOf) == true &&
            (end == null || end == damagedPeriodEnd) &&
            (start == null || !start.isAfter(damagedPeriodEnd))
    // An empty date is filled from the inline period on the unaccented-as-written first line,
    // which is why the pattern accepts "à". Otherwise it becomes e.g. "Fin : 31/03/2024" for a
    // damaged ended period, or stays empty.
    val period = item.date.ifBlank {
        inlinePrescriptionPeriod.find(firstLine)?.value
            ?: if (damagedPeriodEnded) {
                "Fin : ${damagedPeriodEnd?.format(DateTimeFormatter.ofPattern("dd/MM/uuuu"))}"
            } else ""
    }
    var routed = item.copy(
        category = when {
            stoppedHeading || writtenStop == WrittenPrescriptionStop.STOPPED ||
                ended || damagedPeriodEnded -> MedicalDocumentCategory.PRESCRIPTION_HISTORY
            else -> item.category
        },
        date = period,
    )
    // The period message is joined to any existing reason with a space.
    if (invalidOrEmptyDates) {
        val message = "Période de prescription illisible, invalide ou contradictoire : comparer à la source."
        routed = routed.copy(
            uncertain = true,
            uncertaintyReason = listOf(routed.uncertaintyReason, message)
                .filter { it.isNotBlank() }
                .joinToString(" "),
        )
    }
    // The stop message is added only when the reason does not already contain it.
    if (writtenStop == WrittenPrescriptionStop.UNCERTAIN) {
        val message = "La mention d’arrêt est négative, prévue ou ambiguë : vérifier le statut sur la source."
        return routed.copy(
            uncertain = true,
            uncertaintyReason = listOf(
                routed.uncertaintyReason,
                message.takeUnless { it in routed.uncertaintyReason } ?: "",
            ).filter { it.isNotBlank() }.joinToString(" "),
        )
    }
    return routed
}

/**
 * True when the line contains one of three diagnostic phrases, among them amnesic syndrome and
 * Korsakoff.
 */
internal fun isExplicitAlcoholRelatedHistory(line: String): Boolean =
    Regex("\\b(?:troubles mentaux et du comportement|syndrome amnesique|korsakoff)\\b")
        .containsMatchIn(prescriptionFold(line))
