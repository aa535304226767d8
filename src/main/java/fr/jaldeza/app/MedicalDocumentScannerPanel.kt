package fr.jaldeza.app

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The medical document scanner: pages are photographed or imported into the patient's pending
 * capture store (sealed, kept across a restart until saved or abandoned), read and sorted into
 * rubrics, reviewed by the crew, then saved into the bilan with sealed copies of their sources.
 * The panel belongs to one patient: when the identity changes, it starts again empty.
 */
@Composable
fun MedicalDocumentScannerPanel(bilan: BilanData, onBilanChange: (BilanData) -> Unit) {
    val owner = runCatching { captureOwnerKey(bilan) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Scanner de documents médicaux", color = uiText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        owner.exceptionOrNull()?.let {
            Text(it.message ?: "Scanner indisponible.", color = uiMuted)
            return@Column
        }
        key(owner.getOrNull()) { ScannerPanelBody(bilan, onBilanChange) }
    }
}

@Composable
private fun ScannerPanelBody(bilan: BilanData, onBilanChange: (BilanData) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { pendingMedicalCaptures(context, bilan) }
    val currentBilan = rememberUpdatedState(bilan)
    val currentOnChange = rememberUpdatedState(onBilanChange)
    val captureGeneration = remember { mutableStateOf(0) }
    val capturePaths = remember { mutableStateOf(emptyList<String>()) }
    val pendingCameraPath = remember { mutableStateOf("") }
    val previewPage = remember { mutableStateOf(0) }
    val extraction = remember { mutableStateOf<MedicalDocumentExtraction?>(null) }
    val reviewed = remember { mutableStateOf(emptyList<MedicalDocumentEntry>()) }
    val selected = remember { mutableStateOf(emptySet<Int>()) }
    val sourcePages = remember { mutableStateOf(emptyList<Set<Int>>()) }
    val layoutKeys = remember { mutableStateOf(emptyList<String>()) }
    val expandedCategoryIndex = remember { mutableStateOf<Int?>(null) }
    val pendingLearning = remember { mutableStateOf(emptyMap<Int, Pair<String, MedicalDocumentCategory>>()) }
    val patientConfirmed = remember { mutableStateOf(false) }
    val learningEnabled = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val showPending = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val analysisPatientKey = remember { mutableStateOf("") }

    // Runs one store operation off the main thread; its failure is shown and nothing else changes.
    fun runCapture(block: suspend () -> Unit) {
        busy.value = true
        scope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                error.value = e.message ?: "Opération impossible. Les pages restent conservées."
            } finally {
                busy.value = false
            }
        }
    }
    suspend fun appendPages(files: List<File>, generation: Int) = medicalDocumentPanelAppendPages(
        capturePaths = capturePaths, captureGeneration = captureGeneration, error = error,
        previewPage = previewPage, extraction = extraction, reviewed = reviewed, selected = selected,
        sourcePages = sourcePages, layoutKeys = layoutKeys, expandedCategoryIndex = expandedCategoryIndex,
        pendingLearning = pendingLearning, patientConfirmed = patientConfirmed, showPending = showPending,
        files = files, generation = generation,
    )

    LaunchedEffect(Unit) {
        showPending.value = runCatching { withContext(Dispatchers.IO) { store.hasPending() } }.getOrDefault(false)
    }
    val camera = rememberDocumentCamera { file, taken ->
        pendingCameraPath.value = ""
        if (!taken) {
            // The empty slot prepared for the photo would otherwise count as a page to recover.
            file.delete()
            busy.value = false
            return@rememberDocumentCamera
        }
        val generation = captureGeneration.value
        scope.launch {
            try {
                val pages = withContext(Dispatchers.IO) { store.finishCamera(file, medicalDocumentRotation(file.path)) }
                val page = pages.lastOrNull { it.absolutePath !in capturePaths.value }
                if (page == null) busy.value = false else medicalDocumentCameraCapture(
                    page, generation, capturePaths, captureGeneration, error, previewPage, extraction, reviewed,
                    selected, sourcePages, layoutKeys, expandedCategoryIndex, pendingLearning, patientConfirmed,
                    showPending, busy,
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                error.value = e.message ?: "Photo impossible."
                busy.value = false
            }
        }
    }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        val generation = captureGeneration.value
        runCapture {
            val pages = withContext(Dispatchers.IO) {
                uris.take(20).map { uri ->
                    val copy = File(context.cacheDir, "scan-import-${UUID.randomUUID()}.jpg")
                    try {
                        context.contentResolver.openInputStream(uri)?.use { input -> copy.outputStream().use(input::copyTo) }
                            ?: error("Photo importée illisible.")
                        store.add(copy, medicalDocumentRotation(copy.path))
                    } finally {
                        copy.delete()
                    }
                }
            }
            appendPages(pages, generation)
        }
    }

    if (showPending.value) {
        Text("Des pages d'un scan précédent sont conservées sur cet appareil, sans intégration au bilan.", color = uiOrange)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(enabled = !busy.value, onClick = {
                val generation = captureGeneration.value
                runCapture { appendPages(withContext(Dispatchers.IO) { store.recoverCamera() }, generation) }
            }) { Text("REPRENDRE LES PAGES") }
            OutlinedButton(enabled = !busy.value, onClick = {
                runCapture { withContext(Dispatchers.IO) { store.discard() }; showPending.value = false }
            }) { Text("ABANDONNER") }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(enabled = !busy.value && capturePaths.value.size < 20, onClick = {
            try {
                val file = store.prepareCamera()
                pendingCameraPath.value = file.absolutePath
                busy.value = true
                camera(file)
            } catch (e: Exception) {
                error.value = e.message ?: "Photo impossible."
            }
        }) { Text("PHOTOGRAPHIER") }
        OutlinedButton(enabled = !busy.value && capturePaths.value.size < 20, onClick = { importer.launch("image/*") }) {
            Text("IMPORTER DES PHOTOS")
        }
    }
    if (capturePaths.value.isNotEmpty()) {
        ScannerPages(capturePaths, previewPage, busy) { path ->
            runCapture {
                withContext(Dispatchers.IO) { store.remove(File(path)) }
                capturePaths.value = capturePaths.value - path
                previewPage.value = previewPage.value.coerceAtMost((capturePaths.value.size - 1).coerceAtLeast(0))
                resetMedicalDocumentAnalysis(extraction, reviewed, selected, sourcePages, layoutKeys, expandedCategoryIndex, pendingLearning, patientConfirmed)
            }
        }
        Button(
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            onClick = StartAnalysisAction(
                bilan.run { "$missionTrackingId|$nom|$prenom|$dateNaissance" }, scope, busy, error, analysisPatientKey,
                captureGeneration, capturePaths, context, progress, extraction, reviewed, sourcePages, layoutKeys,
                selected, patientConfirmed,
            ),
        ) { Text("ANALYSER ET CLASSER TOUTES LES PAGES") }
    }
    if (busy.value && progress.value.isNotBlank()) Text("Lecture des pages : ${progress.value}", color = uiMuted)
    extraction.value?.let { read ->
        ScannerReview(read, reviewed, selected, layoutKeys, expandedCategoryIndex, pendingLearning)
        ChoiceRow("Ces pages concernent bien ${bilan.prenom} ${bilan.nom}".trimEnd(), patientConfirmed.value) {
            patientConfirmed.value = !patientConfirmed.value
        }
        ChoiceRow("Retenir sur cet appareil les rubriques corrigées", learningEnabled.value) {
            learningEnabled.value = !learningEnabled.value
        }
        Button(
            enabled = !busy.value && patientConfirmed.value,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                busy.value = true
                scope.launch {
                    saveCapturedPages(
                        context, captureGeneration, capturePaths, extraction, progress,
                        { source -> storeMedicalDocumentSource(context, source) }, currentBilan, analysisPatientKey,
                        selected, reviewed, sourcePages, error, currentOnChange, learningEnabled, pendingLearning,
                        pendingCameraPath, previewPage, layoutKeys, expandedCategoryIndex, patientConfirmed,
                        showPending, busy,
                    )
                }
            },
        ) { Text("AJOUTER AU BILAN") }
    }
    if (capturePaths.value.isNotEmpty()) {
        TextButton(enabled = !busy.value, onClick = {
            clearCapture(
                captureGeneration, capturePaths, pendingCameraPath, previewPage, extraction, reviewed, selected,
                sourcePages, layoutKeys, expandedCategoryIndex, pendingLearning, patientConfirmed, error, showPending,
                progress,
            )
            runCapture { withContext(Dispatchers.IO) { store.discard() } }
        }) { Text("ABANDONNER LE SCAN") }
    }
    if (error.value.isNotBlank()) Text(error.value, color = uiRed)
}

/** The captured pages, the one shown and its enlargement. */
@Composable
private fun ScannerPages(
    capturePaths: MutableState<List<String>>,
    previewPage: MutableState<Int>,
    busy: MutableState<Boolean>,
    onRemove: (String) -> Unit,
) {
    val context = LocalContext.current
    capturePaths.value.forEachIndexed { index, path ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { previewPage.value = index }) {
                Text(if (index == previewPage.value) "▶ Page ${index + 1}" else "Page ${index + 1}")
            }
            TextButton(enabled = !busy.value, onClick = { onRemove(path) }) { Text("RETIRER") }
        }
    }
    val path = capturePaths.value.getOrNull(previewPage.value) ?: return
    // A fresh state per page: the bitmap of the page left is recycled with its own state, never
    // the one now drawn.
    val bitmap = remember(path) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(path) {
        bitmap.value = withContext(Dispatchers.IO) { medicalDocumentSourceBitmap(context, path, medicalDocumentRotation(path)) }
    }
    DisposableEffect(path) { MedicalDocumentSourcePreviewDisposable(bitmap) }
    val source = bitmap.value ?: return
    val zoomOpen = remember(path) { mutableStateOf(false) }
    val scale = remember(path) { mutableStateOf(1f) }
    val offset = remember(path) { mutableStateOf(Offset.Zero) }
    val transform = rememberTransformableState { zoom, pan, _ ->
        scale.value = (scale.value * zoom).coerceIn(1f, 6f)
        offset.value += pan
    }
    Box(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
        Image(source.asImageBitmap(), "Page ${previewPage.value + 1} du document", Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
    }
    TextButton(onClick = { zoomOpen.value = true }) { Text("AGRANDIR") }
    if (zoomOpen.value) {
        Dialog(onDismissRequest = { zoomOpen.value = false }) {
            Surface(Modifier.fillMaxSize()) { MedicalDocumentSourcePreviewZoomContent(zoomOpen, source, scale, offset, transform) }
        }
    }
}

/**
 * The reading sorted by rubric. Each line is kept or left out by the crew; a line put in another
 * rubric is flagged for verification, and when it was read under a layout heading, the correction
 * is offered to the device's learning at save time.
 */
@Composable
private fun ScannerReview(
    read: MedicalDocumentExtraction,
    reviewed: MutableState<List<MedicalDocumentEntry>>,
    selected: MutableState<Set<Int>>,
    layoutKeys: MutableState<List<String>>,
    expandedCategoryIndex: MutableState<Int?>,
    pendingLearning: MutableState<Map<Int, Pair<String, MedicalDocumentCategory>>>,
) {
    Text(
        listOf(read.documentType, read.documentDate, read.analysisMethod).filter(String::isNotBlank).joinToString(" · "),
        color = uiText, fontWeight = FontWeight.Bold,
    )
    read.warnings.forEach { Text(it, color = uiOrange, fontSize = 13.sp) }
    if (reviewed.value.isEmpty()) {
        Text("Aucun élément classé dans les rubriques. Les pages peuvent être conservées dans le dossier sans ajout.", color = uiMuted)
    }
    MedicalDocumentCategory.entries.forEach { category ->
        val indices = reviewed.value.indices.filter { reviewed.value[it].category == category }
        if (indices.isEmpty()) return@forEach
        Text("${category.label} (${indices.size})", color = uiText, fontWeight = FontWeight.Bold)
        indices.forEach { index ->
            val entry = reviewed.value[index]
            ChoiceRow(entry.dossierText(), index in selected.value) {
                selected.value = if (index in selected.value) selected.value - index else selected.value + index
            }
            if (entry.uncertain && entry.uncertaintyReason.isNotBlank()) Text(entry.uncertaintyReason, color = uiOrange, fontSize = 12.sp)
            Box {
                TextButton(onClick = { expandedCategoryIndex.value = index }) { Text("Changer de rubrique") }
                DropdownMenu(expanded = expandedCategoryIndex.value == index, onDismissRequest = { expandedCategoryIndex.value = null }) {
                    MedicalDocumentCategory.entries.filter { it != entry.category }.forEach { target ->
                        DropdownMenuItem(text = { Text(target.label) }, onClick = {
                            reviewed.value = reviewed.value.toMutableList().also { it[index] = reclassifyMedicalEntry(entry, target) }
                            layoutKeys.value.getOrNull(index)?.takeIf(String::isNotBlank)?.let { heading ->
                                pendingLearning.value = pendingLearning.value + (index to (heading to target))
                            }
                            expandedCategoryIndex.value = null
                        })
                    }
                }
            }
        }
    }
}
