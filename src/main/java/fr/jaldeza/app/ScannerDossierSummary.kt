/*
 * Turns a scanned batch's page readbacks and extracted items into a page-cited summary, then into
 * an exportable transmission. buildScannerDossierSummary first refuses batches with identity
 * conflicts. It hides each page's lines that are quoted by held items, and also hides "no known
 * allergy" lines when an allergy may be on record. When liaison pages exist, it builds one
 * "Transmission" section of sourced sentences; otherwise it falls back to per-category sections.
 * Wound and temperature findings pass through reviewed, which either accepts a confirmation or
 * records a pending ScannerLiaisonReview in the summary. finalTransmission yields nothing while
 * any review is pending or any cited page is out of range.
 */
package fr.jaldeza.app

import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

/**
 * reviews lists fields still awaiting a human confirmation; while it is non-empty,
 * finalTransmission returns null.
 */
data class ScannerDossierSummary(
    val title: String,
    val sections: List<ScannerDossierSection>,
    val reviews: List<ScannerLiaisonReview> = emptyList()
)

/**
 * Returns null when the trimmed text fails the pattern; otherwise each dot becomes the French
 * decimal comma.
 */
fun scannerLiaisonTemperature(raw: String): String? {
    val temperature = raw.trim()
    if (!temperature.matches(Regex(""))) return null
    return temperature.replace('.', ',')
}

/**
 * Rejects the summary as a whole rather than exporting a partial one; each guard below returns
 * null.
 */
fun ScannerDossierSummary.finalTransmission(pageCount: Int): MedicalDocumentTransmission? {
    if (reviews.isNotEmpty()) return null

    val transmissionSections = sections.filter { it.label == "Transmission" }
    // Two sections labelled "Transmission" would be ambiguous, so the summary is refused.
    if (transmissionSections.size > 1) return null

    // A single Transmission section is exported on its own; without one, every category section is
    // exported.
    val sectionsToExport = transmissionSections.ifEmpty { sections }
    // Category labels are prefixed to their lines, so a blank label would produce unlabelled text.
    if (sectionsToExport.any { it.label.isBlank() }) return null

    val lines = sectionsToExport.flatMap { it.lines }
    if (title.isBlank() || lines.isEmpty()) return null
    // At least one line must cite a page; category sections must all cite their pages
    if (lines.none { it.pages.isNotEmpty() }) return null
    if (transmissionSections.isEmpty() && lines.any { it.pages.isEmpty() }) return null
    // Pages are 1-based: with pageCount 3, a line citing page 0 or page 4 rejects the whole
    // summary.
    if (lines.any { line -> line.text.isBlank() || line.pages.any { it !in 1..pageCount } }) return null

    return MedicalDocumentTransmission(
        title,
        sectionsToExport.flatMap { section ->
            section.lines.map { line ->
                val text = if (section.label == "Transmission") {
                    line.text
                } else {
                    section.label + "" + line.text
                }
                MedicalDocumentTransmissionParagraph(text, line.pages.sorted())
            }
        }
    )
}

/**
 * Folds text for matching: French lowercase, NFD decomposition, a pattern removal, and the
 * typographic apostrophe turned into an ASCII one so patterns can use a plain quote.
 */
fun liaisonFold(text: String): String =
    text.lowercase(Locale.FRENCH)
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace(Regex(""), "")
        .replace('’', '\'')

/**
 * The [' ] class accepts "d'hospitalisation" as well as a space left by OCR in place of the
 * apostrophe.
 */
fun isLiaisonTransfer(text: String): Boolean =
    liaisonFold(text).contains(
        Regex("""\b(?:courrier|lettre) (?:d[' ]hospitalisation|de transfert|d[' ]adressage)\b""")
    )

/**
 * A page counts as liaison material if it is a transfer letter or mentions a liaison or
 * administrative file or an EHPAD.
 */
fun isLiaisonPage(text: String): Boolean {
    val folded = liaisonFold(text)
    return isLiaisonTransfer(text) ||
        folded.contains(Regex("""\b(?:dossier de liaison|dossier administratif|ehpad)\b"""))
}

/**
 * (?m) lets ^ anchor at each line, so an exam name must open a line and be followed by a
 * preposition or a body-region adjective.
 */
fun isImagingDocument(text: String): Boolean =
    liaisonFold(text).contains(
        Regex("""(?m)^\s*(?:radiographie|echographie|irm|tomodensitometrie|scanner)\s+(?:de\b|du\b|des\b|d'|thoracique\b|cerebral\b|abdominal\b)""")
    )

/**
 * Parsing is strict and any failure yields null instead of an exception, so callers can try
 * another format.
 */
fun liaisonDate(text: String): LocalDate? =
    runCatching { LocalDate.parse(text.trim(), dateFormat) }.getOrNull()

/**
 * Only the first 3 000 characters are scanned, since the letter's own date sits in its header.
 */
private fun transferDate(text: String): LocalDate? {
    val numeric = Regex("")
    // The negative lookahead skips whole lines mentioning birth, admission or "depuis", so those
    // dates are never taken as the transfer date.
    val written = Regex("""(?im)^(?!.*\b(?:né|née|naissance|entrée|entrée le|depuis)\b).*\ble\h+(\d{1,2}\h+[\p{L}]+\h+\d{4})\b""")
    val header = text.take(3_000)
    // Numeric matches come before written ones because the sequences are concatenated, and the
    // first token that parses wins.
    val tokens = (numeric.findAll(header) + written.findAll(header))
        .map { match -> match.groupValues[1] }
    return tokens.firstNotNullOfOrNull { value ->
        liaisonDate(value) ?: runCatching {
            LocalDate.parse(value.replace("", ""), writtenDateFormat)
        }.getOrNull()
    }
}

/**
 * Replaces each match of its pattern with a single space and trims the ends.
 */
internal fun compact(text: String): String = text.replace(Regex(""), " ").trim()

/**
 * Cuts a page into dated observation blocks and keeps the blocks whose date equals the target
 * date.
 */
private fun observationsOn(
    page: Evidence,
    date: LocalDate,
    disputedQuotes: Set<String>
): List<Evidence> {
    val matches = observationDate.findAll(page.text).toList()
    return matches.mapIndexedNotNull { index, match ->
        val observationDate = liaisonDate(match.groupValues[1]) ?: return@mapIndexedNotNull null
        if (observationDate != date) return@mapIndexedNotNull null
        // A block ends where the next dated match starts, or at the end of the page for the last
        // one.
        val end = matches.getOrNull(index + 1)?.range?.first ?: page.text.length
        val header = page.text.substring(match.range.first, end).substringBefore('\n')
        // If the block's dated header line is itself disputed, the whole observation is dropped
        // rather than shown without its date.
        if (withoutDisputedLines(header, disputedQuotes).isBlank()) return@mapIndexedNotNull null
        // The body starts just after the match, so the date itself is not part of the returned
        // evidence.
        Evidence(page.page, withoutDisputedLines(page.text.substring(match.range.last + 1, end), disputedQuotes))
    }
}

/**
 * Compares on folded, compacted text so that line breaks or case do not hide the statement.
 */
fun explicitLiaisonNoAllergy(text: String): Boolean =
    knownNoAllergy.containsMatchIn(compact(liaisonFold(text)))

/**
 * Entries outside the ALLERGY category count only if they mention an allergy or intolerance word
 * somewhere in their text or quote.
 */
private fun mayContradictNoAllergy(entry: MedicalDocumentEntry): Boolean {
    val text = liaisonFold("${entry.text}\n${entry.sourceQuote}")
    if (entry.category != MedicalDocumentCategory.ALLERGY && !allergyMention.containsMatchIn(text)) {
        return false
    }

    // True as soon as one non-empty line is more than a bare no-allergy statement: an entry
    // reading only "aucune allergie connue." gives false, while one that also names a drug gives
    // true.
    return text.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .any { line ->
            !knownNoAllergy.matches(line.trimEnd('.'))
        }
}

/**
 * Removes each line matching a disputed quote; empty lines are always kept.
 */
private fun withoutDisputedLines(text: String, quotes: Set<String>): String {
    if (quotes.isEmpty()) return text
    return text.lineSequence().filterNot { line ->
        val folded = compact(liaisonFold(line))
        // A folded line is removed on an exact match, when it contains a quote of 8 or more
        // characters, or when it is 8 or more characters long and lies inside a quote. A
        // 5-character line is therefore removed only by an exact match.
        folded.isNotEmpty() && quotes.any { disputed ->
            folded == disputed || (disputed.length >= 8 && folded.contains(disputed)) ||
                (folded.length >= 8 && disputed.contains(folded))
        }
    }.joinToString("\n")
}

/**
 * Returns the first page in list order, paired with its first match that is not negated; it
 * returns null when every match is negated.
 */
internal fun find(
    source: List<Evidence>,
    pattern: String
): Pair<Evidence, MatchResult>? {
    val regex = Regex(pattern)
    // The trailing \s*$ means the negation must sit immediately before the match within the 25
    // preceding characters, so "pas de fracture" skips that occurrence but keeps searching.
    val negation = Regex("""\b(?:pas de|absence de|absence d'|sans|aucun|aucune)\s*$""")
    return source.firstNotNullOfOrNull { page ->
        regex.findAll(page.normalized).firstNotNullOfOrNull { match ->
            val context = page.normalized.substring((match.range.first - 25).coerceAtLeast(0), match.range.first)
            match.takeIf { !negation.containsMatchIn(context) }
        }?.let { page to it }
    }
}

/**
 * With a blank terrain motif, the departure motive can only come from the documents.
 */
fun buildScannerDossierSummary(
    batch: MedicalDocumentBatchExtraction,
    asOf: LocalDate = LocalDate.now()
): ScannerDossierSummary? = buildScannerDossierSummary(batch, asOf, "")

fun buildScannerDossierSummary(
    batch: MedicalDocumentBatchExtraction,
    asOf: LocalDate,
    terrainMotif: String,
    confirmations: Map<ScannerLiaisonField, ScannerLiaisonConfirmation> = emptyMap(),
    recordedAllergies: String = ""
): ScannerDossierSummary? {
    // Any identity doubt or missing secondary evidence suppresses the summary entirely instead of
    // risking a wrong patient.
    if (
        batch.opticalIdentityConflict ||
        batch.conflictingPatientIdentity ||
        batch.secondaryEvidenceUnavailable ||
        scannerPrintedIdentity(batch.pageReadbacks.map(ScannerPageReadback::text)).conflict
    ) return null
    // Indexes of extracted items under secondary review; they are excluded from the category
    // sections and pump lookups, and their quotes are hidden on the pages.
    val held = batch.secondaryReview.flatMap { it.primaryIndexes }.toSet()
    // Withholds "no allergy" statements when allergies are recorded elsewhere or a reviewed entry
    // may contradict them.
    val suppressUnvaluedAllergy =
        recordedAllergies.isNotBlank() || batch.secondaryReview.any { mayContradictNoAllergy(it.entry) }
    // Keys are 0-based page indexes, matching sourcePages; values are folded quote lines to hide
    // on that page.
    val quotedTraces = mutableMapOf<Int, MutableSet<String>>()
    held.forEach { index ->
        val item = batch.extraction.items.getOrNull(index) ?: return@forEach
        val traces = item.sourceQuote.lineSequence()
            .map { compact(liaisonFold(it)) }
            .filter { it.isNotEmpty() }
            .toList()
        (batch.sourcePages.getOrNull(index).orEmpty()).forEach { page ->
            quotedTraces.getOrPut(page) { mutableSetOf() } += traces
        }
    }
    if (suppressUnvaluedAllergy) {
        // "No known allergy" statements are withheld when an allergy may be on record
        batch.pageReadbacks.forEachIndexed { index, source ->
            quotedTraces.getOrPut(index) { mutableSetOf() } += sequenceOf(
                source.text,
                source.liaisonNote,
                source.liaisonModelNote
            ).flatMap { note -> note.lineSequence() }
                .filter { explicitLiaisonNoAllergy(it) }
                .map { compact(liaisonFold(it)) }
        }
    }

    // Evidence pages are 1-based while quotedTraces stays keyed by 0-based index, hence the index
    // lookup here and the page - 1 lookups below.
    val source = batch.pageReadbacks.mapIndexed { index, text ->
        Evidence(index + 1, withoutDisputedLines(text.text, quotedTraces[index].orEmpty()))
    }
    val liaisonPages = source.filter { isLiaisonPage(it.text) }
    val transfer = liaisonPages.filter { isLiaisonTransfer(it.text) }
    // Prefers asOf whenever a transfer letter carries it; otherwise the single distinct date is
    // used. With no date, or with two different dates, it falls back to asOf, so targetedTransfer
    // can end up empty.
    val targetDate = transfer.mapNotNull { transferDate(it.text) }
        .distinct()
        .let { dates -> if (asOf in dates) asOf else dates.singleOrNull() ?: asOf }
    val targetedTransfer = transfer.filter { transferDate(it.text) == targetDate }
    // Collects both notes of each targeted transfer page; blank or identical notes yield no extra
    // evidence.
    val liaisonNotes = targetedTransfer.flatMap { page ->
        val readback = batch.pageReadbacks[page.page - 1]
        listOf(
            withoutDisputedLines(readback.liaisonModelNote, quotedTraces[page.page - 1].orEmpty()),
            withoutDisputedLines(readback.liaisonNote, quotedTraces[page.page - 1].orEmpty())
        )
            .filter { it.isNotBlank() }.distinct()
            .map { Evidence(page.page, it) }
    }
    // Reads the raw readback rather than the filtered source text, but passes the page's traces so
    // observationsOn removes disputed lines itself.
    val observations = liaisonPages.flatMap { page ->
        observationsOn(
            Evidence(page.page, batch.pageReadbacks[page.page - 1].text),
            targetDate,
            quotedTraces[page.page - 1].orEmpty()
        )
    }
    val paragraph = SourcedParagraph()
    val background = SourcedParagraph()
    val reviews = mutableListOf<ScannerLiaisonReview>()

    // Narrative sentences are built only from liaison material; otherwise the paragraphs stay
    // empty.
    if (liaisonPages.isNotEmpty()) {
        val ages = liaisonPages.mapNotNull { page ->
            val match = Regex("").find(page.normalized)
                ?: return@mapNotNull null
            val age = match.groupValues.drop(1).firstOrNull { it.isNotBlank() }
                ?.toIntOrNull()
                ?: return@mapNotNull null
            // Ages outside 1–125 are treated as misreads and dropped.
            page.takeIf { age in 1..125 }?.let { it to age }
        }
        // Two pages with different ages give no age, and the residence sentence is then omitted.
        val age = ages.map { it.second }.distinct().singleOrNull()
        val residential = find(liaisonPages, """\behpad\b""")
        val sexMatch = find(liaisonPages, """\bans\s*[/|]\s*(?:s\s*[:=]?\s*)?(femme|homme)\b""")
        val sex = sexMatch?.second?.groupValues?.get(1)
        if (age != null && residential != null) {
            val subject = when (sex) {
                "femme" -> "Résidente"
                "homme" -> "Résident"
                else -> "Personne accompagnée"
            }
            paragraph.add("$subject en EHPAD de $age" + "", listOf(ages.first().first.page, residential.first.page))
        }

        when {
            // The document motive is used when the target date is not asOf or no terrain motive
            // was given; otherwise the terrain motive is used without a page citation.
            targetDate != asOf || terrainMotif.isBlank() -> {
                val motivePrefix = Regex(
                    """(?im)^\h*motif(?:\h+(?:de (?:transfert|depart|consultation)|d[' ](?:adressage|hospitalisation)))?\h*[:–—]\h*(.{2,180})$"""
                )
                // Targeted transfer pages are searched before observations, and the first
                // qualifying line wins.
                targetedTransfer.plus(observations).firstNotNullOfOrNull { page ->
                    val folded = liaisonFold(page.text)
                    // Lines are matched in folded form but the motive is taken from the paired
                    // original line, keeping its case and spelling.
                    page.text.lineSequence().zip(folded.lineSequence())
                        .firstNotNullOfOrNull { (original, normalized) ->
                            motivePrefix.matchEntire(normalized.trim())
                                ?.groupValues?.get(1)?.trim()
                                ?.takeIf { it.isNotBlank() }
                                ?.takeUnless { it in setOf("hospitalisation", "consultation", "motif", "non renseigne") }
                                ?: return@firstNotNullOfOrNull null
                            // Takes the text after the first colon; failing that, after an en
                            // dash, then after an em dash. "Motif – chute" has no colon and gives
                            // "chute".
                            val reason = original.substringAfter(':', original.substringAfter('–', original.substringAfter('—')))
                                .trim()
                                .takeIf { it.isNotBlank() }
                                ?: return@firstNotNullOfOrNull null
                            page to reason
                        }
                }?.let { (page, motive) ->
                    paragraph.add("Motif indiqué dans le document — ${motive.trimEnd('.')}.", listOf(page.page))
                }
            }
            else -> paragraph.add("Motif de départ renseigné sur le terrain — ${compact(terrainMotif).trimEnd('.')}.")
        }

        // Group 1 holds the number of falls and group 2 the hours; the numbers 2, 3 and 4 become
        // French words, and other values are capitalized as they stand.
        val trend = liaisonNotes.plus(observations).mapNotNull { page ->
            find(listOf(page), "")
                ?.let { (_, match) ->
                    val count = mapOf("2" to "Deux", "3" to "Trois", "4" to "Quatre")
                        .getOrDefault(match.groupValues[1], match.groupValues[1].replaceFirstChar { it.uppercase() })
                    Triple(page.page, count, match.groupValues[2])
                }
        }
        // A precise sentence is added only when all sources agree on one count and duration;
        // otherwise the generic repeated-falls phrase from observations is used.
        trend.map { it.second to it.third }.distinct().singleOrNull()?.let { (count, hours) ->
            paragraph.add("$count chutes en $hours heures signalées.", trend.map { it.first })
        } ?: paragraph.addIf(
            observations,
            """\bchutes (?:traumatiques )?(?:repetees|a repetition)\b""",
            "Chutes répétées signalées."
        )

        val cranialSuture = find(liaisonNotes, """\bplaie\b.{0,30}\b(?:crane|cuir chevelu)\b.{0,30}\b(?:fils|sutur\w*)\b""")
        val otherWound = find(liaisonNotes, """\bautre\s+plaie\b.{0,24}\bstrips?\b""")
        val pagesWithWoundEvidence = liaisonNotes
            .filter { Regex("""\b(?:plaies?|strips?|sutures?)\b""").containsMatchIn(it.normalized) }
            .map(Evidence::page)
            .toSet()
        // A review is needed when wound words appear but neither specific pattern matched, or when
        // strips are mentioned without the "autre plaie" wording.
        val needsWoundReview = pagesWithWoundEvidence.isNotEmpty() &&
            cranialSuture == null && otherWound == null
        val reportedWound = otherWound == null &&
            liaisonNotes.any { Regex("""\bstrips?\b""").containsMatchIn(it.normalized) }
        val confirmedWound = if (needsWoundReview || reportedWound) {
            reviewed(
                confirmations,
                reviews,
                ScannerLiaisonReview(ScannerLiaisonField.WOUNDS, pagesWithWoundEvidence)
            )
        } else {
            null
        }
        // A confirmation replaces both automatic wound sentences; an empty confirmed text adds
        // nothing.
        if (confirmedWound != null) {
            confirmedWound.text.takeIf(String::isNotEmpty)
                ?.let { paragraph.add("${compact(it).trimEnd('.')} selon le courrier relu.", listOf(confirmedWound.page)) }
        } else {
            cranialSuture?.let { paragraph.add("Plaie du crâne suturée signalée.", listOf(it.first.page)) }
            otherWound?.let { paragraph.add("Autre plaie fermée par des strips.", listOf(it.first.page)) }
        }
        paragraph.addIf(
            observations,
            """\bpassage aux urgences (?:hier|la veille)\b""",
            "Passage aux urgences la veille."
        )
        paragraph.addIf(
            observations,
            """\bnouvelle chute ce matin avec impact occipital\b""",
            "Nouvelle chute le matin avec impact occipital."
        )

        // The awake flag comes from the readback of targeted transfer pages only, and the wording
        // follows the detected sex.
        val awake = targetedTransfer.filter { batch.pageReadbacks[it.page - 1].liaisonAwake }
        if (awake.isNotEmpty()) {
            val awakeLabel = when (sex) {
                "femme" -> "Patiente notée éveillée sur le courrier."
                "homme" -> "Patient noté éveillé sur le courrier."
                else -> "Vigilance notée éveillée sur le courrier."
            }
            paragraph.add(awakeLabel, awake.map(Evidence::page))
        }

        val slashTemperatures = liaisonNotes.mapNotNull { page ->
            val match = find(listOf(page), "")?.second ?: return@mapNotNull null
            val decimals = match.groupValues[2]
            // Blank decimals leave the whole number alone; "38" with decimals "5" becomes "38,5".
            page to match.groupValues[1] + if (decimals.isBlank()) "" else ",$decimals"
        }
        // Matches readings such as "p 38.2 ce soir" in the 30–45 range, which give "38,2".
        val periodicTemperatures = liaisonNotes.mapNotNull { page ->
            val (evidence, match) = find(
                listOf(page),
                """\bp\s+(3\d|4[0-5])\s*[,.]\s*(\d{1,2})\s+(?:ce soir|ce matin|cet apres-midi)\b"""
            ) ?: return@mapNotNull null
            evidence to "${match.groupValues[1]},${match.groupValues[2]}"
        }
        val temperatures = slashTemperatures + periodicTemperatures
        val visitTemperatures = temperatures.map { it.second }.distinct()
        // Printed directly only when there is exactly one distinct value and no periodic reading;
        // repeated identical values cite the first page.
        val soleTemperature = slashTemperatures.firstOrNull()
            ?.takeIf { visitTemperatures.size == 1 && periodicTemperatures.isEmpty() }
        if (soleTemperature != null) {
            val (page, temperature) = soleTemperature
            val moment = when {
                page.normalized.contains("ce soir") -> " le soir"
                else -> ""
            }
            paragraph.add(
                "Température à " + temperature + "" + moment + " selon la note manuscrite.",
                listOf(page.page)
            )
        } else if (visitTemperatures.isNotEmpty()) {
            val review = ScannerLiaisonReview(
                ScannerLiaisonField.TEMPERATURE,
                temperatures.map { it.first.page }.toSet(),
                visitTemperatures.singleOrNull().orEmpty()
            )
            val confirmation = reviewed(confirmations, reviews, review)
            // Without a confirmation, a placeholder sentence cites every page that carried a
            // reading.
            if (confirmation == null) {
                paragraph.add(
                    review.suggestion.takeIf(String::isNotBlank)?.let {
                        "Une mesure manuscrite de $it est à préciser."
                    } ?: "Une mesure manuscrite est à préciser.",
                    review.pages
                )
            } else {
                // Confirmation text that fails the temperature check adds no sentence.
                scannerLiaisonTemperature(confirmation.text)?.let { temperature ->
                    val sourceMoment = temperatures.filter { it.first.page == confirmation.page }
                        .map { it.first.normalized }
                    // A moment is added only when the confirmed page mentions exactly one of
                    // evening or morning.
                    val moment = when {
                        sourceMoment.any { it.contains("ce soir") } && sourceMoment.none { it.contains("ce matin") } -> " le soir"
                        sourceMoment.any { it.contains("ce matin") } && sourceMoment.none { it.contains("ce soir") } -> " le matin"
                        else -> ""
                    }
                    paragraph.add(
                        "Température à " + temperature + "" + moment + " selon le courrier relu.",
                        listOf(confirmation.page)
                    )
                }
            }
        }

        // Pages that negate confusion anywhere are dropped entirely before the search.
        paragraph.addIf(
            liaisonNotes.filterNot { page ->
                Regex("""\b(?:pas de|sans|absence de|non|pas)\s+confus""").containsMatchIn(page.normalized)
            },
            """(?:\b(?:est|etat|et|patiente|la trouve|ce soir|avec)\s+(?:est\s+)?confus(?:e|ion)?\b|\bconfus(?:e)?[.!]?(?=\s|$))""",
            "Confusion signalée dans la note manuscrite."
        )
        background.addLiaisonBackground(
            batch,
            source,
            liaisonPages,
            liaisonNotes,
            observations,
            held,
            suppressUnvaluedAllergy
        )
    }

    // These excerpts are added only alongside liaison material.
    val promotedDluExcerpts = if (liaisonPages.isEmpty()) emptyList() else dluDocumentExcerpts(batch, held)
    // All narrative lines go into one Transmission section; if none exist, the summary falls back
    // to category sections.
    val sections = listOfNotNull(paragraph.line(), background.line()).plus(promotedDluExcerpts)
        .takeIf { it.isNotEmpty() }
        ?.let { listOf(ScannerDossierSection("Transmission", it)) }
        ?: scannerSummarySections(batch, held, suppressUnvaluedAllergy)
    val title = when {
        targetedTransfer.isNotEmpty() -> "Synthèse du dossier du ${targetDate.format(DateTimeFormatter.ofPattern(""))}"
        batch.extraction.documentDate.trim().isNotEmpty() ->
            "Synthèse documentaire — document du ${batch.extraction.documentDate.trim()}"
        else -> "Synthèse documentaire"
    }
    // No section at all yields no summary.
    return sections.takeIf { it.isNotEmpty() }?.let {
        ScannerDossierSummary(title, it, reviews)
    }
}

/**
 * Returns the accepted confirmation; otherwise it appends the review to reviews and returns null.
 */
private fun reviewed(
    confirmations: Map<ScannerLiaisonField, ScannerLiaisonConfirmation>,
    reviews: MutableList<ScannerLiaisonReview>,
    review: ScannerLiaisonReview
): ScannerLiaisonConfirmation? {
    // The confirmation must cite one of the review's pages: a WOUNDS answer for page 5 when
    // evidence is on pages {2, 3} is ignored, and the review stays pending.
    val confirmation = confirmations[review.field]
        ?.takeIf { it.page in review.pages }
        ?.takeIf {
            // An empty confirmation is accepted as is
            it.text.isEmpty() || when (review.field) {
                ScannerLiaisonField.TEMPERATURE -> scannerLiaisonTemperature(it.text) != null
                // Wound text must be non-blank and at most 480 characters.
                ScannerLiaisonField.WOUNDS -> it.text.isNotBlank() && it.text.length <= 480
            }
        }
    if (confirmation == null) reviews += review
    return confirmation
}

/**
 * Appends background history sentences, each one cited to the pages it came from.
 */
private fun SourcedParagraph.addLiaisonBackground(
    batch: MedicalDocumentBatchExtraction,
    source: List<Evidence>,
    liaisonPages: List<Evidence>,
    liaisonNotes: List<Evidence>,
    observations: List<Evidence>,
    held: Set<Int>,
    suppressUnvaluedAllergy: Boolean
) {
    // Pages that negate or only suspect Parkinson's disease are excluded from every Parkinson
    // lookup.
    val parkinsonSources = (liaisonNotes + observations).filter { page ->
        !Regex("""\b(?:pas de|sans|absence de|suspicion de)\s+(?:maladie de\s+)?parkinson\b""")
            .containsMatchIn(page.normalized)
    }
    find(parkinsonSources, """\bmaladie de parkinson\b""")?.let { (page, _) ->
        val pumpMention = find(parkinsonSources, """\b(?:traitee?|ttt|traitement)\s+(?:avec|par)\s+(?:une\s+)?pompe\b""")
        // Keeps non-held medication items whose first line names exactly their own medication and
        // that mention a levodopa-type drug given continuously or by pump.
        val pumpEntries = batch.extraction.items.withIndex().filter { (index, item) ->
            val folded = liaisonFold(item.text)
            index !in held && item.category == MedicalDocumentCategory.MEDICATION &&
                item.medicationName.isNotBlank() &&
                detectedPrescriptionMedicationNames(item.text.lineSequence().firstOrNull().orEmpty())
                    .singleOrNull() == item.medicationName &&
                folded.contains(Regex("""\b(?:foslevodopa|levodopa|apomorphine)\b""")) &&
                folded.contains(Regex("""\b(?:perfusion continue|administr\w+ par pompe|perfus\w+ par pompe)\b"""))
        }
        val names = pumpEntries.groupBy { it.value.medicationName }
        // A drug name is attached only when the letter mentions a pump and all pump entries share
        // one name; two different names leave it out.
        val fallbackNames = if (pumpMention == null) emptyList() else names.values.singleOrNull().orEmpty()
        val name = fallbackNames.firstOrNull()?.value?.medicationName
        val route = when {
            name != null -> " traitée par pompe" +
                (if (fallbackNames.all { it.value.route.equals("", ignoreCase = true) }) " sous-cutanée" else "") +
                " $name"
            pumpMention != null -> " traitée par pompe selon le courrier"
            else -> ""
        }
        // Cites the Parkinson page, the pump mention page and each entry's source pages, converted
        // to 1-based.
        add("Maladie de Parkinson$route.", listOfNotNull(page.page, pumpMention?.first?.page) +
            fallbackNames.flatMap { entry -> batch.sourcePages.getOrNull(entry.index).orEmpty().map { it + 1 } })
    }

    addIf(observations, """\btroubles severes de la marche et de l[' ]equilibre\b""", "Troubles sévères de la marche et de l’équilibre.")
    // Pages that negate or only suspect a fracture are removed before the combined humerus and
    // olecranon pattern is tried.
    addIf(
        source.filterNot { Regex("""\b(?:pas de|absence de|sans|suspicion de)\s+fracture""").containsMatchIn(it.normalized) },
        """\bfracture\b.{0,75}\bde l[' ]humerus gauche\b.{0,65}\bolecrane gauche\b""",
        "Fractures de l’humérus et de l’olécrâne gauches documentées."
    )
    addIf(
        observations,
        """\bincapacite\b.{0,85}\butiliser son deambulateur\b""",
        "Difficulté à utiliser le déambulateur signalée."
    )

    // The no-allergy sentence is omitted when suppression applies or when any allergy item is more
    // than an explicit no-allergy statement.
    if (suppressUnvaluedAllergy ||
        batch.extraction.items.any { it.category == MedicalDocumentCategory.ALLERGY && !explicitLiaisonNoAllergy(it.text) }
    ) return
    addIf(
        liaisonPages.filterNot {
            // Contact-person sections are excluded so that text there is not read as the patient's
            // allergy status.
            Regex("""\b(?:personnes? a contacter|prevenir en cas)\b""").containsMatchIn(it.normalized)
        },
        knownNoAllergy.pattern,
        "Aucune allergie connue selon le dossier."
    )
}

/**
 * Builds one section per category in the fixed order below, omitting categories that have no
 * usable line.
 */
private fun scannerSummarySections(
    batch: MedicalDocumentBatchExtraction,
    held: Set<Int>,
    suppressUnvaluedAllergy: Boolean
): List<ScannerDossierSection> =
    listOf(
        MedicalDocumentCategory.CURRENT_EPISODE,
        MedicalDocumentCategory.MEDICAL_HISTORY,
        MedicalDocumentCategory.SURGICAL_HISTORY,
        MedicalDocumentCategory.FAMILY_HISTORY,
        MedicalDocumentCategory.COMORBIDITY,
        MedicalDocumentCategory.ALLERGY,
        MedicalDocumentCategory.MEDICATION,
        MedicalDocumentCategory.PRESCRIPTION_HISTORY,
        MedicalDocumentCategory.MEDICAL_DEVICE,
        MedicalDocumentCategory.LIFESTYLE,
        MedicalDocumentCategory.BIOLOGY
    ).mapNotNull { category ->
        val kept = batch.extraction.items.withIndex()
            .filter { (index, item) ->
                index !in held && item.category == category && !item.uncertain &&
                    item.text.isNotBlank() && item.sourceQuote.isNotBlank() &&
                    (!suppressUnvaluedAllergy || !explicitLiaisonNoAllergy(item.text))
            }
        val lines = kept.mapNotNull { (index, item) ->
            val pages = batch.sourcePages.getOrNull(index).orEmpty().map { it + 1 }.toSet()
            // The item date is appended only when the text does not already contain it.
            val text = item.dossierText().let { base ->
                if (item.date.isNotBlank() && !base.contains(item.date, ignoreCase = true)) {
                    "$base (Date : ${item.date})"
                } else base
            }
            // A line with no source page is dropped, since finalTransmission requires every
            // category line to cite a page.
            if (pages.isEmpty()) null
            else ScannerDossierLine(compact(text), pages)
        }
        val label = when (category) {
            MedicalDocumentCategory.CURRENT_EPISODE -> "Extraits du courrier"
            else -> category.label
        }
        lines.takeIf { it.isNotEmpty() }?.let { ScannerDossierSection(label, it) }
    }

private val numericDate = ""
/**
 * The strict resolver rejects impossible calendar dates instead of adjusting them.
 */
private val dateFormat = DateTimeFormatter.ofPattern("")
    .withResolverStyle(ResolverStyle.STRICT)
private val writtenDateFormat = DateTimeFormatter.ofPattern("", Locale.FRENCH)
    .withResolverStyle(ResolverStyle.STRICT)
private val observationDate = Regex("")
/**
 * The negative lookahead rejects statements narrowed to something specific, such as "aucune
 * allergie connue a" followed by a substance.
 */
private val knownNoAllergy = Regex(
    """\b(?:pas d[' ]allergie|aucune allergie)\s+connue\b(?!\s+(?:a|au|aux|pour|vis-a-vis)\b)"""
)
private val allergyMention = Regex(
    """\b(?:allerg\p{L}*|intoleran\p{L}*)\b"""
)
