/*
 * Saves the photographed pages of a reviewed medical document into the current bilan, with all of
 * its state passed in as Compose state holders. It copies each page through storeSource and checks
 * that neither the capture generation nor the patient identity changed meanwhile. It then builds a
 * record from the selected reviewed entries and passes the updated bilan to currentOnChange. If
 * learning is enabled it records unambiguous category corrections before clearing the capture. Any
 * failure leaves the bilan untouched, deletes the copies made so far and puts the message in
 * error.
 */
package fr.jaldeza.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * A null extraction or an empty path list throws inside the try and is reported through error like
 * any other failure.
 */
private suspend fun saveCapturedPages(
    context: Context,
    captureGeneration: MutableState<Int>,
    capturePaths: MutableState<List<String>>,
    extraction: MutableState<MedicalDocumentExtraction?>,
    progress: MutableState<String>,
    storeSource: suspend (File) -> Pair<PhotoItem, String>,
    currentBilan: State<BilanData>,
    analysisPatientKey: MutableState<String>,
    selected: MutableState<Set<Int>>,
    reviewed: MutableState<List<MedicalDocumentEntry>>,
    sourcePages: MutableState<List<Set<Int>>>,
    error: MutableState<String>,
    currentOnChange: State<(BilanData) -> Unit>,
    learningEnabled: MutableState<Boolean>,
    pendingLearning: MutableState<Map<Int, Pair<String, MedicalDocumentCategory>>>,
    pendingCameraPath: MutableState<String>,
    previewPage: MutableState<Int>,
    layoutKeys: MutableState<List<String>>,
    expandedCategoryIndex: MutableState<Int?>,
    patientConfirmed: MutableState<Boolean>,
    showPending: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    // Filled one page at a time so that the finally block can delete the copies made before a
    // failure part-way through.
    val storedPages = mutableListOf<Pair<PhotoItem, String>>()
    var keepStoredCopies = false
    try {
        // Taken before the first suspension. paths is a copy, so later changes to capturePaths
        // don't alter the loop.
        val generation = captureGeneration.value
        val paths = capturePaths.value.toList()
        val currentExtraction = extraction.value!!
        progress.value = "Conservation des pages et ajout aux rubriques…"
        paths.forEach { path ->
            storedPages += storeSource(java.io.File(path))
        }
        // storeSource suspends, so the capture may have been replaced meanwhile. A changed
        // generation aborts before the bilan is touched.
        if (captureGeneration.value != generation) {
            throw IllegalStateException("Le dossier patient a changé. Aucun élément ajouté.")
        }
        val firstItem = storedPages.first().first
        // The batch hash comes from the per-page hashes in capture order. The first stored page
        // supplies the main photo and the capture time.
        val batchHash = medicalDocumentBatchHash(storedPages.map { it.second })
        val committedBilan = currentBilan.value
        val committedPatientKey = committedBilan.run {
            "$missionTrackingId|$nom|$prenom|$dateNaissance"
        }
        // The key built from the committed bilan must match analysisPatientKey, so entries
        // reviewed for one patient never reach another patient's bilan.
        if (committedPatientKey != analysisPatientKey.value) {
            throw IllegalStateException("Le dossier patient a changé. Aucun élément ajouté.")
        }
        val recordId = UUID.randomUUID().toString()
        // Sorting keeps acceptedEntries and acceptedSourcePages aligned by position. An index past
        // the end of reviewed throws and is reported. A missing source-page entry becomes an empty
        // set.
        val selectedIndices = selected.value.sorted()
        val acceptedEntries = selectedIndices.map { index -> reviewed.value[index] }
        val acceptedSourcePages = selectedIndices.map { index ->
            (sourcePages.value.getOrNull(index) ?: emptySet()).toSet()
        }
        val updatedBilan = applyReviewedMedicalDocument(
            committedBilan,
            MedicalDocumentRecord(
                id = recordId,
                documentType = currentExtraction.documentType,
                patientLabel = currentExtraction.patientLabel,
                documentDate = currentExtraction.documentDate,
                captureDateTime = firstItem.dateTime,
                sourcePhoto = firstItem,
                sourceSha256 = batchHash,
                items = acceptedEntries,
                warnings = currentExtraction.warnings,
                analysisMethod = currentExtraction.analysisMethod,
                additionalSourcePhotos = storedPages.drop(1).map { it.first },
                sourcePageHashes = storedPages.map { it.second },
                itemSourcePages = acceptedSourcePages
            )
        )
        // The same instance back means nothing new was added
        if (updatedBilan === committedBilan) {
            error.value = "Ces pages sont déjà présentes dans ce dossier."
            return
        }
        // Published before learning and clearing, so a later failure cannot undo the addition.
        currentOnChange.value(updatedBilan)
        if (learningEnabled.value) {
            // Suggestions are grouped by source heading and kept only when they all agree. Two
            // selected entries under one heading that suggest the same category give one
            // correction, while two different categories give none.
            val acceptedPendingSuggestions = pendingLearning.value
                .filterKeys { index -> index in selected.value }
                .values
                .groupBy { (sourcePath, _) -> sourcePath }
                .values
                .mapNotNull { matchesForSource ->
                    val distinctCategories = matchesForSource.map { (_, category) -> category }
                        .distinct()
                    distinctCategories.singleOrNull()?.let { category ->
                        matchesForSource.first().first to category
                    }
                }
            // Each correction is tried separately. A failure shows a toast but stops neither the
            // other corrections nor the save.
            acceptedPendingSuggestions.forEach { (sourcePath, category) ->
                runCatching {
                    MedicalDocumentLearning.recordCorrection(
                        context = context,
                        heading = sourcePath,
                        correctedCategory = category
                    )
                }.onFailure {
                    Toast.makeText(
                        context,
                        "Document conservé ; apprentissage local non enregistré.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        // Set before clearCapture because the bilan now refers to the stored copies. If anything
        // after this throws, the error is shown and the files are kept.
        keepStoredCopies = true
        clearCapture(
            captureGeneration = captureGeneration,
            capturePaths = capturePaths,
            pendingCameraPath = pendingCameraPath,
            previewPage = previewPage,
            extraction = extraction,
            reviewed = reviewed,
            selected = selected,
            sourcePages = sourcePages,
            layoutKeys = layoutKeys,
            expandedCategoryIndex = expandedCategoryIndex,
            pendingLearning = pendingLearning,
            patientConfirmed = patientConfirmed,
            error = error,
            showPending = showPending,
            progress = progress
        )
        Toast.makeText(
            context,
            "Pages classées et ajoutées aux rubriques du bilan.",
            Toast.LENGTH_LONG
        ).show()
    } catch (throwable: CancellationException) {
        // Rethrown so that cancellation propagates instead of being shown as an error.
        throw throwable
    } catch (exception: Exception) {
        error.value = exception.message
            ?: "Enregistrement impossible. Aucun élément ajouté."
    } finally {
        if (!keepStoredCopies) {
            // Stored copies are deleted whenever the run ends before keepStoredCopies is set: on a
            // patient change, duplicate pages, another error or cancellation. Only the PhotoItem
            // path is deleted.
            storedPages.forEach { pair -> java.io.File(pair.first.path).delete() }
        }
        // Runs on every exit, including the duplicate early return.
        busy.value = false
    }
}
