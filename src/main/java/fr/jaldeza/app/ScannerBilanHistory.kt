package fr.jaldeza.app

// The scanner files history, comorbidities and way of life in the bilan's antecedents, one block
// per rubric under the rubric's label, as mergeDocumentHistory writes them: the crew reads and
// edits them there like any text, and the blocks are found again by their heading line.
private val scannerHistoryCategories = listOf(
    MedicalDocumentCategory.MEDICAL_HISTORY,
    MedicalDocumentCategory.SURGICAL_HISTORY,
    MedicalDocumentCategory.FAMILY_HISTORY,
    MedicalDocumentCategory.COMORBIDITY,
    MedicalDocumentCategory.LIFESTYLE,
)

/** The patient's way of life as the scanner files it: free notes. */
data class PatientLifestyle(val notes: String = "")

fun scannerHistoryText(bilan: BilanData): String = bilan.antecedents

// Preamble (lines before any rubric heading) and the rubric blocks in their order.
private fun scannerHistoryBlocks(text: String): Pair<List<String>, List<Pair<MedicalDocumentCategory, MutableList<String>>>> {
    val preamble = mutableListOf<String>()
    val blocks = mutableListOf<Pair<MedicalDocumentCategory, MutableList<String>>>()
    text.lines().forEach { line ->
        val heading = scannerHistoryCategories.firstOrNull { it.label == line.trim() }
        when {
            heading != null -> blocks += heading to mutableListOf()
            blocks.isEmpty() -> preamble += line
            else -> blocks.last().second += line
        }
    }
    return preamble to blocks
}

/** The lines filed under one rubric, every block of that rubric together. */
fun scannerHistorySection(text: String, category: MedicalDocumentCategory): String =
    scannerHistoryBlocks(text).second.filter { it.first == category }
        .flatMap { it.second }
        .filter(String::isNotBlank)
        .joinToString("\n")

/**
 * Replaces what is filed under one rubric; blank text removes the rubric. The other rubrics and
 * any text written before the first heading stay as they are.
 */
fun updateScannerHistory(bilan: BilanData, category: MedicalDocumentCategory, text: String): BilanData {
    val (preamble, blocks) = scannerHistoryBlocks(scannerHistoryText(bilan))
    val content = text.lines().filter(String::isNotBlank)
    val merged = mutableListOf<Pair<MedicalDocumentCategory, List<String>>>()
    var placed = false
    blocks.forEach { (heading, lines) ->
        when {
            heading != category -> merged += heading to lines.filter(String::isNotBlank)
            !placed -> { placed = true; if (content.isNotEmpty()) merged += heading to content }
        }
    }
    if (!placed && content.isNotEmpty()) merged += category to content
    val parts = listOf(preamble.joinToString("\n").trim()) +
        merged.map { (heading, lines) -> (listOf(heading.label) + lines).joinToString("\n") }
    return bilan.copy(antecedents = parts.filter(String::isNotBlank).joinToString("\n\n"))
}

fun lifestyleValue(bilan: BilanData): PatientLifestyle =
    PatientLifestyle(scannerHistorySection(scannerHistoryText(bilan), MedicalDocumentCategory.LIFESTYLE))

fun withLifestyle(bilan: BilanData, value: PatientLifestyle): BilanData =
    updateScannerHistory(bilan, MedicalDocumentCategory.LIFESTYLE, value.notes)

/**
 * Files a reviewed document into the bilan: the record joins the bilan's documents, confirmed now
 * for the current patient, and its entries are added to the treatments, allergies and history
 * without repeating what is already written. A batch already saved (same pages) gives back the
 * same bilan instance, which the caller reads as "nothing new".
 */
fun applyReviewedMedicalDocument(bilan: BilanData, record: MedicalDocumentRecord): BilanData {
    if (bilan.medicalDocuments.orEmpty().any { it.sourceSha256 == record.sourceSha256 }) return bilan
    val confirmed = record.copy(
        confirmedAt = currentDateTime(),
        patientConfirmationOwner = captureOwnerKey(bilan),
    )
    fun texts(category: MedicalDocumentCategory) =
        record.items.filter { it.category == category }.map(MedicalDocumentEntry::dossierText)
    return bilan.copy(
        pleTraitements = mergeDocumentEntries(bilan.pleTraitements, texts(MedicalDocumentCategory.MEDICATION)),
        allergies = mergeDocumentEntries(bilan.allergies, texts(MedicalDocumentCategory.ALLERGY)),
        antecedents = mergeDocumentHistory(
            bilan.antecedents,
            scannerHistoryCategories.associate { it.label to texts(it) },
            scannerHistoryCategories.map { it.label },
        ),
        medicalDocuments = bilan.medicalDocuments.orEmpty() + confirmed,
    )
}
