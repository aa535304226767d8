package fr.jaldeza.app

import java.text.Normalizer
import java.util.Locale

private fun treatmentFold(text: String): String =
    Normalizer.normalize(text.lowercase(Locale.FRANCE), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()

// A treatment the document itself says is no longer, or not yet, taken.
private val notCurrentTreatment = Regex(
    "\\b(?:arrete|arretee|arretes|suspendu|suspendue|interrompu|interrompue|ne prend plus|ne prend pas|" +
        "non pris|non prise|ancien traitement|ancienne ordonnance|a debuter|a commencer)\\b"
)

/**
 * One key per medicine (or per text for other rubrics), whatever the dose: the same medicine read
 * on two documents has the same key, so duplicates and dose changes can be found.
 */
fun medicalDocumentEntryKey(entry: MedicalDocumentEntry): String =
    entry.category.wire + "|" + treatmentFold(entry.medicationName.ifBlank { entry.text })

/** A medicine the document lists as taken now, quoted from the page. */
fun documentedCurrentTreatment(entry: MedicalDocumentEntry): Boolean =
    entry.category == MedicalDocumentCategory.MEDICATION &&
        entry.text.isNotBlank() &&
        entry.sourceQuote.isNotBlank() &&
        !notCurrentTreatment.containsMatchIn(treatmentFold("${entry.text}\n${entry.sourceQuote}"))

/**
 * Whether the bilan already holds this medicine: EMPTY when nothing written names it (neither the
 * treatment fields nor a confirmed document), ALREADY_PRESENT when the same line is written,
 * COMPARE when the medicine is there with other wording or dose.
 */
internal fun treatmentAlreadyRecorded(bilan: BilanData, entry: MedicalDocumentEntry): DocumentComparison {
    val written = listOf(bilan.pleTraitements, bilan.traitements) +
        bilan.medicalDocuments.orEmpty().filter { it.confirmedAt.isNotBlank() }.flatMap { record ->
            record.items.filter { it.category == MedicalDocumentCategory.MEDICATION }.map(MedicalDocumentEntry::dossierText)
        }
    val lines = written.flatMap(String::lines).filter(String::isNotBlank)
    val name = entry.medicationName.trim()
    if (name.isBlank()) return compareDocumentEntryText(lines.joinToString("\n"), entry.dossierText())
    val spellings = (prescriptionMedicationAliases[name].orEmpty() + name).map(::treatmentFold).filter(String::isNotBlank)
    val naming = lines.filter { line ->
        val folded = " ${treatmentFold(line)} "
        spellings.any { folded.contains(" $it ") }
    }
    if (naming.isEmpty()) return DocumentComparison.EMPTY
    return if (compareDocumentEntryText(naming.joinToString("\n"), entry.dossierText()) == DocumentComparison.ALREADY_PRESENT ||
        compareDocumentEntryText(naming.joinToString("\n"), "• ${entry.dossierText()}") == DocumentComparison.ALREADY_PRESENT
    ) DocumentComparison.ALREADY_PRESENT else DocumentComparison.COMPARE
}

/**
 * Flags a medicine listed more than once as a current treatment with different doses: which
 * line is in force is for the crew to read on the prescription, never for the scanner to pick.
 */
internal fun reviewScannedTreatmentDuplicates(batch: MedicalDocumentBatchExtraction): MedicalDocumentBatchExtraction {
    val items = batch.extraction.items.toMutableList()
    items.indices
        .filter { items[it].category == MedicalDocumentCategory.MEDICATION && items[it].medicationName.isNotBlank() }
        .groupBy { medicalDocumentEntryKey(items[it]) }
        .values
        .filter { same -> same.map { treatmentFold(items[it].dose) }.distinct().size > 1 }
        .flatten()
        .forEach { index ->
            val reason = "Médicament listé plusieurs fois avec des doses différentes : vérifier la ligne en vigueur."
            items[index] = items[index].copy(
                uncertain = true,
                uncertaintyReason = listOf(items[index].uncertaintyReason, reason)
                    .filter(String::isNotBlank).distinct().joinToString(" "),
            )
        }
    return batch.copy(extraction = batch.extraction.copy(items = items))
}

/**
 * Current treatments that may be offered for import without a click: named, certain and not yet
 * in the bilan. Held contexts and the second reading are checked by the import itself.
 */
fun automaticScannedTreatmentIndexes(batch: MedicalDocumentBatchExtraction, bilan: BilanData): Collection<Int> =
    batch.extraction.items.indices.filter { index ->
        val item = batch.extraction.items[index]
        !item.uncertain &&
            item.medicationName.isNotBlank() &&
            documentedCurrentTreatment(item) &&
            treatmentAlreadyRecorded(bilan, item) == DocumentComparison.EMPTY
    }

/** Entries preselected for review: everything the analysis did not flag as uncertain. */
fun automaticMedicalDocumentSelection(extraction: MedicalDocumentExtraction): Iterable<Int> =
    extraction.items.indices.filter { !extraction.items[it].uncertain }

/**
 * Compares the patient printed on the pages with the bilan's. Only a printed name holding the
 * bilan's last and first names matches; another last name is a conflict; no printed name, or
 * only part of it, needs the crew's confirmation.
 */
fun scannedDocumentPatientReview(batch: MedicalDocumentBatchExtraction, bilan: BilanData): ScannerPatientReview {
    if (batch.opticalIdentityConflict || batch.conflictingPatientIdentity) return ScannerPatientReview.CONFLICT
    val lastName = treatmentFold(bilan.nom).split(' ').filter(String::isNotBlank)
    val firstName = treatmentFold(bilan.prenom).split(' ').filter(String::isNotBlank)
    if (lastName.isEmpty() && firstName.isEmpty()) return ScannerPatientReview.MISSING_PATIENT
    val printed = treatmentFold(batch.extraction.patientLabel).split(' ').filter(String::isNotBlank).toSet()
    if (printed.isEmpty()) return ScannerPatientReview.NEEDS_CONFIRMATION
    if (lastName.isNotEmpty() && !printed.containsAll(lastName)) return ScannerPatientReview.CONFLICT
    return if (lastName.isNotEmpty() && printed.containsAll(firstName)) ScannerPatientReview.MATCHED
    else ScannerPatientReview.NEEDS_CONFIRMATION
}

/** The direct import runs only for pages printed with this very patient's name. */
fun directScannerPatientAllowsImport(batch: MedicalDocumentBatchExtraction, bilan: BilanData): Boolean =
    scannedDocumentPatientReview(batch, bilan) == ScannerPatientReview.MATCHED
