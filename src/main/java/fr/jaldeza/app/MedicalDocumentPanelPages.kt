package fr.jaldeza.app

import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Adds captured pages to the scan. Any analysis made before no longer covers every page, so it is
 * dropped with its review; the first new page is shown. A capture started for an earlier
 * generation (the scan was cleared or the patient changed meanwhile) is refused.
 */
internal suspend fun medicalDocumentPanelAppendPages(
    capturePaths: MutableState<List<String>>,
    captureGeneration: MutableState<Int>,
    error: MutableState<String>,
    previewPage: MutableState<Int>,
    extraction: MutableState<MedicalDocumentExtraction?>,
    reviewed: MutableState<List<MedicalDocumentEntry>>,
    selected: MutableState<Set<Int>>,
    sourcePages: MutableState<List<Set<Int>>>,
    layoutKeys: MutableState<List<String>>,
    expandedCategoryIndex: MutableState<Int?>,
    pendingLearning: MutableState<Map<Int, Pair<String, MedicalDocumentCategory>>>,
    patientConfirmed: MutableState<Boolean>,
    showPending: MutableState<Boolean>,
    files: List<File>,
    generation: Int,
) {
    check(captureGeneration.value == generation) { "Le dossier patient a changé. Recommencez le scan." }
    val added = files.map(File::getAbsolutePath).filterNot(capturePaths.value::contains).distinct()
    if (added.isEmpty()) return
    require(capturePaths.value.size + added.size <= 20) { "20 pages maximum par scan." }
    capturePaths.value = capturePaths.value + added
    previewPage.value = capturePaths.value.size - added.size
    resetMedicalDocumentAnalysis(extraction, reviewed, selected, sourcePages, layoutKeys, expandedCategoryIndex, pendingLearning, patientConfirmed)
    error.value = ""
    showPending.value = false
}

/**
 * Ends the scan: its page files are deleted (the saved document keeps its own sealed copies),
 * every state goes back to empty and the generation moves on, so a reading or capture still
 * running for these pages is discarded when it returns.
 */
internal fun clearCapture(
    captureGeneration: MutableState<Int>,
    capturePaths: MutableState<List<String>>,
    pendingCameraPath: MutableState<String>,
    previewPage: MutableState<Int>,
    extraction: MutableState<MedicalDocumentExtraction?>,
    reviewed: MutableState<List<MedicalDocumentEntry>>,
    selected: MutableState<Set<Int>>,
    sourcePages: MutableState<List<Set<Int>>>,
    layoutKeys: MutableState<List<String>>,
    expandedCategoryIndex: MutableState<Int?>,
    pendingLearning: MutableState<Map<Int, Pair<String, MedicalDocumentCategory>>>,
    patientConfirmed: MutableState<Boolean>,
    error: MutableState<String>,
    showPending: MutableState<Boolean>,
    progress: MutableState<String>,
) {
    captureGeneration.value++
    (capturePaths.value + pendingCameraPath.value).filter(String::isNotBlank).forEach { File(it).delete() }
    capturePaths.value = emptyList()
    pendingCameraPath.value = ""
    previewPage.value = 0
    resetMedicalDocumentAnalysis(extraction, reviewed, selected, sourcePages, layoutKeys, expandedCategoryIndex, pendingLearning, patientConfirmed)
    error.value = ""
    showPending.value = false
    progress.value = ""
}

internal fun resetMedicalDocumentAnalysis(
    extraction: MutableState<MedicalDocumentExtraction?>,
    reviewed: MutableState<List<MedicalDocumentEntry>>,
    selected: MutableState<Set<Int>>,
    sourcePages: MutableState<List<Set<Int>>>,
    layoutKeys: MutableState<List<String>>,
    expandedCategoryIndex: MutableState<Int?>,
    pendingLearning: MutableState<Map<Int, Pair<String, MedicalDocumentCategory>>>,
    patientConfirmed: MutableState<Boolean>,
) {
    extraction.value = null
    reviewed.value = emptyList()
    selected.value = emptySet()
    sourcePages.value = emptyList()
    layoutKeys.value = emptyList()
    expandedCategoryIndex.value = null
    pendingLearning.value = emptyMap()
    patientConfirmed.value = false
}
