/*
 * Builds a reviewable analysis draft of a bilan from its saved medical documents, its unsaved
 * document photos and its ECG pages, collecting warnings along the way. prepareBilanAnalysis walks
 * the records and reads unread originals through analyzeUnreadDocument, then builds the PLET event
 * proposal and the ECG text. Each reader is wrapped in readAnalysisSource, so a read failure
 * becomes a warning instead of an exception. Automatic readings that pass the identity, hash and
 * second-reading checks go into one shared fresh list, with per-page SHA-256 evidence and an owner
 * key. verifiedFreshQualifiedSources later re-hashes the current pages and keeps only the readings
 * whose evidence still matches.
 */
package fr.jaldeza.app

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * A reviewable analysis proposal for a bilan.
 */
internal data class BilanAnalysisDraft(
    val plet: String,
    val scanner: String,
    val ecg: String,
    val warnings: List<String>,
    val eventProposal: EventSummaryProposal? = null,
    val freshReadings: List<FreshAnalysisReading> = emptyList()
) {
    /** Sources of the fresh readings captured together with this draft. */
    val freshQualifiedSources: List<ClinicalAnalysisSource>
        get() = freshReadings.map { it.source }

    /** Fresh observations that still prove this exact current capture has not changed. */
    fun verifiedFreshQualifiedSources(bilan: BilanData): List<ClinicalAnalysisSource> {
        // Without readings, or without a non-blank mission tracking id on the bilan, no source is
        // returned.
        if (freshReadings.isEmpty()) return emptyList()
        if (bilan.missionTrackingId.isNullOrBlank()) return emptyList()
        val expectedOwner = captureOwnerKey(bilan)
        // Pages are compared as FreshAnalysisPage values, so evidence naming a page that is no
        // longer among the bilan photos fails.
        val currentPages = bilan.photos.map(FreshAnalysisPage::from).toSet()
        // Hashes are computed once per page; a failed hash is cached as null.
        val currentFileHashes = linkedMapOf<FreshAnalysisPage, String?>()
        return freshReadings.mapNotNull { reading ->
            if (reading.owner != expectedOwner || reading.evidence.isEmpty()) return@mapNotNull null
            val verified = reading.evidence.all { (page, expectedHash) ->
                if (page !in currentPages) return@all false
                if (page !in currentFileHashes) {
                    currentFileHashes[page] = try {
                        // ECG pages and other documents are hashed by different functions, so the
                        // page category decides which hash is compared with the stored one.
                        if (page.category.startsWith("ECG", ignoreCase = true)) {
                            ecgSourceSha256(page.path)
                        } else {
                            medicalDocumentSourceHash(File(page.path))
                        }
                    } catch (e: Exception) {
                        // Any hashing exception is cached as null, which never equals a stored
                        // hash string, so the reading fails and the page is not hashed again.
                        null
                    }
                }
                currentFileHashes[page] == expectedHash
            }
            // A reading is kept only when every one of its evidence pages still hashes to its
            // recorded value.
            reading.source.takeIf { verified }
        }
    }
}

/**
 * Matches only lowercase 64-character hex, the text form of a SHA-256 digest, so hashes in any
 * other form never become evidence.
 */
private val analysisSha256 = Regex("[a-f0-9]{64}")

private fun MutableList<FreshAnalysisReading>.addReading(
    idPrefix: String,
    label: String,
    pages: Map<FreshAnalysisPage, String>,
    captureOwnerKey: String,
    biologyForReview: String? = null,
) {
    // Ids are numbered from the current list size: with two readings already present, the next
    // scanner reading gets "scanner-3". ECG and scanner readings share one list, so the numbering
    // is shared across both prefixes.
    add(FreshAnalysisReading(ClinicalAnalysisSource("$idPrefix-${size + 1}", "document", "unknown", "Lecture automatique non relue — $label"), pages, captureOwnerKey, biologyForReview))
}

/**
 * Runs the whole preparation on the IO dispatcher, using the printed ECG reader, source-hash
 * matching for reviewed ECGs and the allowance returned by ecgAcquisitionAllowed(false). No
 * document reader is passed, so unread records and orphan photos are not read on this path.
 */
internal suspend fun analyzeCurrentBilan(context: Context, bilan: BilanData, snapshots: List<VitalSnapshot>): BilanAnalysisDraft = withContext(Dispatchers.IO) {
    prepareBilanAnalysis(bilan, snapshots, readEcg = { page -> EcgPrintedReader.read(context, page) }, reviewedEcgIntact = SourceHashMatch, ecgAllowed = ecgAcquisitionAllowed(false))
}

// Any read failure yields null, but cancellation of the calling coroutine is still propagated.
private suspend fun <T> readAnalysisSource(read: suspend () -> T): T? = try { currentCoroutineContext().ensureActive(); read() } catch (cancelled: CancellationException) { currentCoroutineContext().ensureActive(); null } catch (error: Exception) { currentCoroutineContext().ensureActive(); null }

/**
 * Turns zero-based page indexes into a one-based label and ignores out-of-range indexes. For
 * example, {2, 0} over 3 pages gives "p. 1, 3", an empty set on a one-page document gives "p. 1",
 * and anything else gives "page non renseignée".
 */
private fun sourcePageLabel(sourcePages: Set<Int>, pageCount: Int): String {
    val valid = sourcePages.filter { it in 0 until pageCount }.sorted()
    return if (valid.isNotEmpty()) "p. " + valid.joinToString(", ") { (it + 1).toString() } else if (pageCount == 1 && sourcePages.isEmpty()) "p. 1" else "page non renseignée"
}

private fun analysisEntry(entry: MedicalDocumentEntry, pageLabel: String): String =
    "${entry.category.label} · $pageLabel — ${entry.dossierText()}"

/**
 * Only a MATCHED patient review lets a saved record feed the analysis; any other result makes
 * prepareBilanAnalysis set originalRequiresPresence.
 */
internal fun MedicalDocumentRecord.belongsToAnalysis(bilan: BilanData): Boolean = savedDocumentPatientReview(this, bilan) == ScannerPatientReview.MATCHED

private suspend fun analyzeUnreadDocument(
    bilan: BilanData,
    pages: List<PhotoItem>,
    label: String,
    warnings: MutableList<String>,
    fresh: MutableList<FreshAnalysisReading>,
    documentHash: (PhotoItem) -> String,
    expectedOriginalHashes: List<String>? = null,
    read: suspend () -> MedicalDocumentBatchExtraction,
): String {
    val initialHashes = readAnalysisSource { pages.map(documentHash) }
    // When the record stored its original page hashes, a mismatch, or a hashing failure giving
    // null, stops before any read happens.
    if (expectedOriginalHashes != null && initialHashes != expectedOriginalHashes) { warnings.add("$label — pièce absente ou modifiée. Relecture impossible."); return "$label — original à vérifier." }
    val extraction = readAnalysisSource(read)
    if (extraction == null) { warnings.add("$label — lecture des pages impossible. Vérifier les pièces sources."); return "$label — lecture indisponible." }
    val finalHashes = readAnalysisSource { pages.map(documentHash) }
    // Comparing the hashes taken before and after the read catches a page that was rewritten while
    // extraction ran.
    if (initialHashes != finalHashes || (expectedOriginalHashes != null && finalHashes != expectedOriginalHashes)) { warnings.add("$label — les pièces ont changé pendant la lecture."); return "$label — original à vérifier." }
    val patientReview = scannedDocumentPatientReview(extraction, bilan)
    // The identity check decides whether any content is imported: a CONFLICT gets its own warning,
    // and any other refusal asks for the patient to be confirmed in the scanner.
    if (!scannerPatientReviewAllowsImport(patientReview, expectedOriginalHashes != null)) { warnings.add(if (patientReview == ScannerPatientReview.CONFLICT) "$label — identité contradictoire. Vérifier le document." else "$label — confirmer le patient dans le scanner avant de reprendre les passages."); return "$label — contenu écarté." }
    warnings += extraction.extraction.warnings.filter { it.isNotBlank() }.map { "$label — $it" }
    // Second-reading passages are grouped by page, so each page gets a single warning with its
    // passage count and a one-based page number.
    extraction.secondaryReview.groupBy { it.pageIndex }.forEach { (page, items) ->
        warnings.add("$label · p. ${page + 1} — ${items.size} passage(s) à comparer avec la seconde lecture du scanner.")
    }
    val captureOwnerKey = bilan.missionTrackingId?.takeIf { it.isNotBlank() }
    // Fresh readings are collected only for a matched patient with an owner id, exactly one
    // well-formed SHA-256 per page, and second-reading evidence that is available.
    if (patientReview == ScannerPatientReview.MATCHED && captureOwnerKey != null && initialHashes != null && initialHashes.size == pages.size && initialHashes.all(analysisSha256::matches) && !extraction.secondaryEvidenceUnavailable) collectFreshScannerReadings(extraction, bilan, pages, initialHashes, fresh)
    val entries = extraction.extraction.items.mapIndexedNotNull { index, entry ->
        val pageLabel = sourcePageLabel(extraction.sourcePages.getOrNull(index).orEmpty(), pages.size)
        val biology = entry.takeIf { it.category == MedicalDocumentCategory.BIOLOGY }?.let { parseBiologyDocumentResult(it.text, true) }
        // A biology value that contains digits but has no usable unit gets a warning; the entry is
        // still kept unless it is marked uncertain.
        if (biology?.value?.any(Char::isDigit) == true && !biologySummaryHasUsableUnit(entry.text)) warnings.add("$label · $pageLabel — ${biology.analysis} : unité à vérifier sur le compte rendu.")
        // Uncertain entries go to the warnings only and never into the returned text.
        if (entry.uncertain) {
            warnings.add("$label · $pageLabel · ${entry.category.label} — ${entry.uncertaintyReason.ifBlank { "Lecture incertaine." }}")
            null
        } else analysisEntry(entry, pageLabel)
    }
    // The returned block always starts with the label and the "to be checked on the original"
    // line, and uses a placeholder when no entry survived.
    return (listOf("$label — lecture automatique à vérifier sur l’original") + entries.ifEmpty { listOf("Aucun élément documentaire exploitable.") }).joinToString("\n")
}

/**
 * Records the scanner entries that qualify as fresh readings, each tied to the hashes of all the
 * pages read together.
 */
private fun collectFreshScannerReadings(extraction: MedicalDocumentBatchExtraction, bilan: BilanData, pages: List<PhotoItem>, hashes: List<String>, fresh: MutableList<FreshAnalysisReading>) {
    val captureOwnerKey = captureOwnerKey(bilan)
    val pageEvidence = pages.indices.associate { index -> FreshAnalysisPage.from(pages[index]) to hashes[index] }
    // associate collapses equal pages, so duplicated photos leave fewer keys than pages, and then
    // nothing is recorded.
    if (pageEvidence.size != pages.size) return
    val automaticTreatments = automaticScannedTreatmentIndexes(extraction, bilan)
    val secondaryReviewPages = extraction.secondaryReview.map { it.pageIndex }.toSet()
    val independentReadings = mutableMapOf<Int, Map<String, List<BiologyDocumentResult>>>()
    // A biology result counts only when it has a value and a unit, no technical-control marker and
    // no leftover text.
    fun usable(biology: BiologyDocumentResult): Boolean =
        biology.value.isNotBlank() && biology.unit.isNotBlank() && !biology.technicalControl && biology.remainingText.isBlank()
    fun independentValue(analysis: String, pageIndex: Int): BiologyDocumentResult? {
        // The second-reading lines of each page are parsed once and cached, grouped by their
        // lowercased analysis name.
        val readings = independentReadings.getOrPut(pageIndex) {
            extraction.secondaryPageTexts.getOrNull(pageIndex).orEmpty().lineSequence()
                .mapNotNull { line -> secondaryBiologyLineParser(line) }
                .groupBy { it.analysis.lowercase() }
        }
        // singleOrNull gives null when the analysis appears zero times or several times on the
        // page, so an ambiguous second reading confirms nothing.
        return readings[analysis.lowercase()]?.singleOrNull()
    }
    fun isReviewedReading(pageIndex: Int): Boolean {
        // A page counts as reviewed only when it is in range, is not flagged for second-reading
        // comparison, and has a readback with an empty warnings list; a missing readback fails.
        if (pageIndex !in pages.indices || pageIndex in secondaryReviewPages) return false
        return extraction.pageReadbacks.getOrNull(pageIndex)?.warnings?.isEmpty() == true
    }
    fun confirmedBiology(entry: MedicalDocumentEntry, pageIndex: Int): BiologyDocumentResult? {
        val biology = parseBiologyDocumentResult(entry.text, true) ?: return null
        if (!usable(biology)) return null
        val confirmation = independentValue(biology.analysis, pageIndex)
        // The first reading is kept only when the independent reading agrees exactly on value,
        // unit and laboratory flag.
        return biology.takeIf {
            confirmation != null &&
                usable(confirmation) &&
                confirmation.value == it.value &&
                confirmation.unit == it.unit &&
                confirmation.laboratoryFlag == it.laboratoryFlag
        }
    }
    extraction.extraction.items.forEachIndexed { index, entry ->
        val pageIndex = extraction.sourcePages.getOrNull(index)?.singleOrNull() ?: return@forEachIndexed
        if (entry.uncertain || !entry.uncertaintyReason.isNullOrBlank() || !isReviewedReading(pageIndex)) return@forEachIndexed
        // A treatment selected by automaticScannedTreatmentIndexes whose dose matches
        // printedMedicationStrength becomes a prescription reading. Otherwise only confirmed
        // biology qualifies, and every other category is skipped.
        val reading = if (index in automaticTreatments && printedMedicationStrength.matches(entry.dose)) {
            "Prescription documentaire, prise actuelle non établie : ${entry.medicationName} ${entry.dose}"
        } else {
            if (entry.category != MedicalDocumentCategory.BIOLOGY) return@forEachIndexed
            val value = confirmedBiology(entry, pageIndex) ?: return@forEachIndexed
            "Valeur imprimée de biologie : ${value.analysis} ${value.value} ${value.unit}"
        }
        val source = "$reading (p. ${pageIndex + 1})"
        val biologyForReview = if (entry.category == MedicalDocumentCategory.BIOLOGY) {
            // Biology readings also carry a review text, such as the source followed by "compte
            // rendu du" and the document date when one is present; this text is later passed to
            // the PLET summary.
            listOfNotNull(source, extraction.extraction.documentDate.takeIf { it.isNotBlank() }?.let { "compte rendu du $it" }).joinToString(", ")
        } else null
        fresh.addReading("scanner", source, pageEvidence, captureOwnerKey, biologyForReview)
    }
}

/**
 * Assembles the draft in a fixed order: saved records, orphan photos, the PLET summary, then the
 * ECG pages. The warnings and fresh lists are shared across all these steps.
 */
internal suspend fun prepareBilanAnalysis(
    bilan: BilanData,
    snapshots: List<VitalSnapshot>,
    readDocument: (suspend (List<PhotoItem>, List<String>?) -> MedicalDocumentBatchExtraction)? = null,
    readEcg: suspend (PhotoItem) -> EcgPrintedReadback?,
    reviewedEcgIntact: (EcgReviewSource) -> Boolean,
    ecgAllowed: Boolean = true,
    documentHash: (PhotoItem) -> String = PhotoSourceHash,
): BilanAnalysisDraft {
    val warnings = mutableListOf<String>()
    val fresh = mutableListOf<FreshAnalysisReading>()
    val medicalBlocks = mutableListOf<String>()
    val records = bilan.medicalDocuments.orEmpty()
    // Collects every page path already owned by a record; this set is used later to pick out the
    // orphan photos.
    val recordedPages = buildSet {
        records.forEach { record -> add(record.sourcePhoto.path); addAll(record.additionalSourcePhotos.orEmpty().map { it.path }) }
    }
    var originalRequiresPresence = false
    records.forEachIndexed { index, record ->
        currentCoroutineContext().ensureActive()
        val pages = (listOf(record.sourcePhoto) + record.additionalSourcePhotos.orEmpty())
        val label = "Document ${index + 1} · ${record.documentType.ifBlank { "Document médical" }}${record.documentDate.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()}"
        // A record that does not match the patient contributes nothing, and it suspends the PLET
        // summary for the whole bilan.
        if (!record.belongsToAnalysis(bilan)) {
            originalRequiresPresence = true
            warnings.add("Document ${index + 1} — rattachement au patient à vérifier. Contenu écarté.")
        }
        else if (record.sourceOnlyConfirmed == true && record.items.isEmpty() && record.pendingEntries.isNullOrEmpty() && record.transmission == null) readDocument?.let { read ->
            val hashes = record.sourcePageHashes.orEmpty()
            // A source-only record with nothing extracted is read from its original; without a
            // reader, this branch adds nothing. The check throws when the stored hashes disagree
            // with the page count or the batch hash, and readAnalysisSource turns that into a
            // read-failure warning.
            medicalBlocks += analyzeUnreadDocument(bilan, pages, label, warnings, fresh, documentHash, expectedOriginalHashes = hashes) { check(hashes.size == pages.size && medicalDocumentBatchHash(hashes) == record.sourceSha256); read(pages, hashes) }
        } ?: Unit
        else {
            val lines = mutableListOf(label)
            record.items.forEachIndexed { itemIndex, entry ->
                val pageLabel = sourcePageLabel(record.itemSourcePages?.getOrNull(itemIndex).orEmpty(), pages.size)
                val entryLabel = analysisEntry(entry, pageLabel)
                val biologyNeedsUnit = entry.category == MedicalDocumentCategory.BIOLOGY && !biologySummaryHasUsableUnit(entry.text)
                if (biologyNeedsUnit) warnings.add("$label · $pageLabel — unité à vérifier sur le compte rendu.")
                // Entries of an unconfirmed record, and uncertain entries, become warnings instead
                // of lines.
                if (record.confirmedAt.isNullOrBlank() || entry.uncertain) warnings.add("$label · $entryLabel — ${entry.uncertaintyReason.ifBlank { "À relire." }}") else lines.add(entryLabel)
            }
            // Transmission paragraphs are shown only for confirmed records. Their page numbers are
            // one-based, so they are shifted to zero-based before labelling.
            record.transmission?.takeIf { !record.confirmedAt.isNullOrBlank() }?.paragraphs?.forEach { paragraph -> lines.add("Transmission documentaire · ${sourcePageLabel(paragraph.pages.map { page -> page - 1 }.toSet(), pages.size)} — ${paragraph.text}") }
            record.pendingEntries.orEmpty().forEach { pending -> warnings.add("$label · ${sourcePageLabel(pending.sourcePages, pages.size)} · ${pending.entry.category.label} — ${pending.entry.uncertaintyReason.ifBlank { "Passage historique en attente de relecture." }}") }
            record.warnings.filter(String::isNotBlank).forEach { warnings.add("$label — $it") }
            // Only the label line remains, so a placeholder marks that nothing was validated.
            if (lines.size == 1) lines.add("Aucun passage validé.")
            medicalBlocks += lines.joinToString("\n")
        }
    }
    // Medication and medical-document photos outside any record are read as one-page documents
    // with no expected hashes, and they are numbered after the records.
    val orphanPhotos = bilan.photos.filter { it.path !in recordedPages && (it.category == "Médicaments" || it.category == "Document médical") }
    readDocument?.let { read ->
        orphanPhotos.forEachIndexed { index, photo -> medicalBlocks += analyzeUnreadDocument(bilan, listOf(photo), "Document ${records.size + index + 1} · ${photo.category}", warnings, fresh, documentHash) { read(listOf(photo), null) } }
    }
    // The summary receives the biology review texts from the fresh readings gathered so far, so it
    // must run after the document reads. An IllegalArgumentException becomes a warning instead.
    val pleSummary = if (originalRequiresPresence) null else {
        try {
            buildEventSummaryProposal(bilan, snapshots, biologyForReview = fresh.mapNotNull { it.biologyForReview })
        } catch (error: IllegalArgumentException) {
            warnings.add(error.message ?: "Synthèse PLET indisponible."); null
        }
    }
    if (originalRequiresPresence) warnings.add("Synthèse PLET suspendue jusqu’à vérification du rattachement documentaire.")
    warnings += pleSummary?.warnings.orEmpty()
    // ECG analysis runs last, and it can still add fresh ECG readings to the draft.
    val ecg = if (!ecgAllowed) "Lecture documentaire ECG indisponible dans cette édition." else analyzeEcgPages(bilan, warnings, fresh, readEcg, reviewedEcgIntact)
    // Warnings are deduplicated while keeping first-occurrence order, and the PLET text falls back
    // to the narrative already stored in the bilan.
    return BilanAnalysisDraft(
        plet = pleSummary?.text ?: bilan.pleEvenement.ifBlank { "Aucun récit PLET à proposer." },
        scanner = medicalBlocks.joinToString("\n\n").ifBlank { "Aucun document médical exploitable dans ce dossier." },
        ecg = ecg,
        warnings = warnings.distinct(),
        eventProposal = pleSummary,
        freshReadings = fresh.toList(),
    )
}

/**
 * Produces the ECG section from the device fields stored in the bilan and from each ECG page,
 * preferring a saved review over a fresh read.
 */
private suspend fun analyzeEcgPages(
    bilan: BilanData,
    warnings: MutableList<String>,
    fresh: MutableList<FreshAnalysisReading>,
    readPage: suspend (PhotoItem) -> EcgPrintedReadback?,
    originalCanBeConsumed: (EcgReviewSource) -> Boolean,
): String {
    val reviewByPath = ecgDocumentReviews(bilan).associateBy { it.source.path }
    val pages = bilan.photos.filter { it.category.startsWith("ECG", ignoreCase = true) }
    val appareil = listOf(
        "Fréquence" to bilan.ecgFrequenceAppareil,
        "Rythme" to bilan.ecgRythmeAppareil,
        "Conclusion" to bilan.ecgConclusionAppareil,
    ).mapNotNull { (label, value) -> value?.takeIf { it.isNotBlank() }?.let { "$label — $it" } }
    val blocks = pages.mapIndexed { index, photo ->
        val pageNumber = index + 1
        val dateTime = photo.dateTime.takeIf(String::isNotBlank)?.let { " · $it" }.orEmpty()
        val label = "ECG · page jointe $pageNumber$dateTime"
        val review = reviewByPath[photo.path]
        // A page that has a saved review is not read again.
        val readback = if (review == null) readAnalysisSource { readPage(photo) } else null
        when {
            // Without a review, a failed read, or a readback that does not match this photo,
            // produces the unavailable block.
            review == null && (readback == null || !readback.source.matches(photo)) -> { warnings.add("$label — lecture impossible. Consulter le tracé original."); "$label — lecture indisponible." }
            // A reviewed page is used only when the original check returns exactly true; false,
            // null or an exception discards the transcription.
            review != null && readAnalysisSource { originalCanBeConsumed(review.source) }?.equals(true) != true -> { warnings.add("$label — original absent ou modifié. Transcription écartée."); "$label — original à vérifier." }
            else -> {
                // Identity is checked on the review's source text or on the readback's raw text.
                // requireNotNull holds here because an unreviewed page reaching this branch always
                // has a matching readback.
                val reviewPatient = ecgAnalysisPatientReview((review?.sourceText ?: requireNotNull(readback).rawText), bilan)
                if (reviewPatient == ScannerPatientReview.CONFLICT) {
                    warnings.add("$label — identité contradictoire. Consulter l’ECG original."); "$label — contenu écarté."
                } else if (review != null) {
                    (listOf("$label — transcription relue") + review.values.map { printedValue(it.field, it.qualifier, it.value) } + review.messages.map { "Commentaire imprimé de l’appareil : ${it.text}" }).joinToString("\n")
                } else if (readback != null) {
                    if (reviewPatient != ScannerPatientReview.MATCHED) warnings.add("$label — vérifier le patient sur l’original avant validation.")
                    // Fresh ECG readings need a matched patient, an owner id, a warning-free
                    // report, a well-formed SHA-256 and an intact original. Otherwise the lines
                    // are still shown, but nothing is recorded.
                    val analysisEligible = reviewPatient == ScannerPatientReview.MATCHED &&
                        bilan.missionTrackingId.isNullOrBlank().not() &&
                        readback.report.warnings.isEmpty() &&
                        analysisSha256.matches(readback.source.sha256) &&
                        readAnalysisSource { originalCanBeConsumed(readback.source) }?.equals(true) == true
                    val capturePages = mapOf(FreshAnalysisPage.from(photo) to readback.source.sha256)
                    val captureOwnerKey = if (analysisEligible) captureOwnerKey(bilan) else null
                    val lines = mutableListOf("$label — lecture automatique à vérifier sur l’original")
                    readback.report.findings.forEach { finding ->
                        val value = printedValue(finding.field, finding.qualifier, finding.value)
                        lines += value
                        // Each printed finding becomes its own fresh reading, tied to this single
                        // page.
                        captureOwnerKey?.let { fresh.addReading("ecg", "Mesure imprimée ECG : $value", capturePages, it) }
                    }
                    readback.report.messages.forEach { lines += "Commentaire imprimé de l’appareil : $it" }
                    readback.report.warnings.forEach { warnings.add("$label — $it") }
                    if (lines.size == 1) lines += "Aucune mesure ni mention imprimée exploitable."
                    lines.joinToString("\n")
                } else ""
            }
        }
    }
    val parts = buildList {
        if (appareil.isNotEmpty()) add((listOf("Indications de l’appareil renseignées dans le bilan") + appareil).joinToString("\n"))
        addAll(blocks)
    }
    // The device fields come before the page blocks, and a placeholder is returned when there are
    // neither.
    return parts.joinToString("\n\n").ifBlank { "Aucune page ECG ni indication de l’appareil renseignée." }
}

// Runs the scanner identity check on the printed ECG text as a one-page document.
fun ecgAnalysisPatientReview(printedText: String, bilan: BilanData): ScannerPatientReview =
    scannedDocumentPatientReview(
        MedicalDocumentBatchExtraction(
            MedicalDocumentExtraction("ECG", "", "", emptyList(), emptyList()),
            emptyList(),
            pageReadbacks = listOf(ScannerPageReadback(printedText)),
        ),
        bilan,
    )

/**
 * Formats a printed value: label "QT", qualifier "corrigé", value "420" and unit "ms" give "QT
 * corrigé : 420 ms", and a blank qualifier is dropped.
 */
private fun printedValue(field: EcgPrintedField, qualifier: String, value: String): String =
    "${listOf(field.label, qualifier).filter(String::isNotBlank).joinToString(" ")} : $value ${field.unit}"
