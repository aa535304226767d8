/*
 * Adds one camera photo as a page by passing it to medicalDocumentPanelAppendPages, along with the
 * panel's shared Compose states and the capture generation. Any failure other than cancellation is
 * written to error, with a French fallback when the exception has no message. Whatever the
 * outcome, busy is cleared, and the photo is deleted unless its path reached capturePaths.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun medicalDocumentCameraCapture(
    file: File,
    generation: Int,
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
    busy: MutableState<Boolean>
) {
    try {
        medicalDocumentPanelAppendPages(
            capturePaths = capturePaths,
            captureGeneration = captureGeneration,
            error = error,
            previewPage = previewPage,
            extraction = extraction,
            reviewed = reviewed,
            selected = selected,
            sourcePages = sourcePages,
            layoutKeys = layoutKeys,
            expandedCategoryIndex = expandedCategoryIndex,
            pendingLearning = pendingLearning,
            patientConfirmed = patientConfirmed,
            showPending = showPending,
            files = listOf(file),
            generation = generation
        )
    } catch (cancelled: CancellationException) {
        // Must come before the general Exception catch, because CancellationException is an
        // Exception subclass and would otherwise be swallowed instead of ending the coroutine.
        throw cancelled
    } catch (e: Exception) {
        error.value = e.message ?: "Photo impossible."
    } finally {
        // The photo file is kept only once it has been added to the captured pages.
        if (!capturePaths.value.contains(file.absolutePath)) file.delete()
        // Being in finally, the flag resets on success, failure and cancellation alike.
        busy.value = false
    }
}
