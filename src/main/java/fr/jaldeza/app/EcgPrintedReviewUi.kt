/*
 * Shows a panel where the user picks one ECG page from the bilan's photos, runs a local reading of
 * its printed measurements, then reviews, edits, selects and confirms the proposals before handing
 * them to `onSave`. It can also remove an existing reviewed transcription through `onRemove`.
 * Every read or save runs in a coroutine tagged with `operationToken`; a result is applied only if
 * the token is unchanged and, for reads, if the bilan, its mission, the `DraftWriteFence`
 * generation and the source photo still match. Stopping, collapsing, switching page, a lifecycle
 * stop or disposal bumps the token and drops every pending proposal, so a late coroutine cannot
 * write stale results.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun EcgPrintedReviewPanel(
    bilan: BilanData,
    writeFence: DraftWriteFence,
    onSave: (EcgReviewCommit) -> Boolean,
    onRemove: (String, Long, String) -> Boolean,
    onPreview: (PhotoItem) -> Unit
) {
    // When `ecgAcquisitionAllowed(false)` returns false, the panel composes nothing at all.
    if (!ecgAcquisitionAllowed(false)) return
    // Keying on the owner key discards all remembered state below it whenever the bilan identity
    // changes, so proposals, selections and affirmations read for one bilan never carry over to
    // another.
    key(ecgReviewOwnerKey(bilan)) {
        EcgPrintedReviewContent(bilan, writeFence, onSave, onRemove, onPreview)
    }
}

@Composable
private fun EcgPrintedReviewContent(
    data: BilanData,
    fence: DraftWriteFence,
    onSave: (EcgReviewCommit) -> Boolean,
    onRemove: (String, Long, String) -> Boolean,
    onPreview: (PhotoItem) -> Unit
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // These updated-state holders let a coroutine launched earlier read the bilan and callbacks
    // from the latest recomposition, rather than the values captured when it was launched.
    val latestBilan by rememberUpdatedState(data)
    val commit by rememberUpdatedState(onSave)
    val remove by rememberUpdatedState(onRemove)
    var expanded by remember { mutableStateOf(false) }
    var selectedPath by remember { mutableStateOf("") }
    var reading by remember { mutableStateOf<EcgPrintedReadback?>(null) }
    var selectedFindings by remember { mutableStateOf<Set<Int>>(emptySet()) }
    var selectedMessages by remember { mutableStateOf<Set<Int>>(emptySet()) }
    var editedValues by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    var editedMessages by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    var locationAffirmed by remember { mutableStateOf(false) }
    var transcriptionAffirmed by remember { mutableStateOf(false) }
    // `workJob`, `operationToken` and `running` describe the single active read or save;
    // `operationToken` only ever increases.
    var workJob by remember { mutableStateOf<Job?>(null) }
    var operationToken by remember { mutableIntStateOf(0) }
    var running by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var showAuditText by remember { mutableStateOf(false) }

    // Resets the proposals, edits, selections, both affirmations and audit visibility, but leaves
    // `message`, `running` and the token untouched.
    fun clearReadback() {
        reading = null
        selectedFindings = emptySet()
        selectedMessages = emptySet()
        editedValues = emptyMap()
        editedMessages = emptyMap()
        locationAffirmed = false
        transcriptionAffirmed = false
        showAuditText = false
    }

    // Invalidates any running read or save and drops the current proposals.
    fun stopCurrent() {
        // The token is bumped before cancelling, so a coroutine that still reaches a token check
        // or its finally block sees a mismatch and leaves the UI state alone.
        operationToken += 1
        workJob?.cancel()
        workJob = null
        running = false
        clearReadback()
    }

    // A photo counts as an ECG page when its category starts with "ECG", ignoring case.
    val ecgPages = data.photos.filter { it.category.startsWith("ECG", ignoreCase = true) }
    // With no matching selection, the page falls back to the only ECG page. For example, with
    // `selectedPath` "" and one ECG page, that page is shown; with two pages, `page` is null and
    // the read button is hidden until one is chosen.
    val page = ecgPages.firstOrNull { it.path == selectedPath } ?: ecgPages.singleOrNull()
    // Any change to the page's path, date, rotation or category disposes this effect, which stops
    // work and drops proposals read from the earlier state of the page.
    DisposableEffect(lifecycle, page?.path, page?.dateTime, page?.rotationDegrees, page?.category) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                stopCurrent()
                message = "Prélecture interrompue en arrière-plan. Aucun résultat ajouté."
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            stopCurrent()
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Collapsing the panel also stops current work, so nothing keeps running hidden.
        OutlinedButton(
            onClick = {
                expanded = !expanded
                if (!expanded) stopCurrent()
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (expanded) "FERMER LA PRÉLECTURE ECG" else "PRÉLECTURE ECG — MESURES IMPRIMÉES") }
        if (!expanded) return@Column

        Text(
            "Lecture locale du texte imprimé sur le PDF ou la photo. JaldeZa ne mesure pas les courbes et ne décide pas si l'ECG est normal.",
            color = uiMuted
        )
        if (ecgPages.isEmpty()) Text("Importez le PDF ou prenez une photo de l'ECG pour préparer sa relecture.", color = uiText)
        ecgPages.forEachIndexed { index, candidate ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Choosing another page first invalidates work and proposals tied to the previous
                // one; the buttons are disabled while an operation runs.
                RadioButton(
                    selected = page?.path == candidate.path,
                    onClick = {
                        stopCurrent()
                        selectedPath = candidate.path
                        message = ""
                    },
                    enabled = !running
                )
                // A blank date is shown as a prompt to check it, rather than as an empty field.
                val dateText = candidate.dateTime.takeIf { it.isNotBlank() } ?: "date à vérifier"
                Text("Page ${index + 1} · ${candidate.category} · $dateText", color = uiText)
            }
        }
        if (page != null) {
            OutlinedButton(onClick = { onPreview(page) }, modifier = Modifier.fillMaxWidth(), enabled = !running) {
                Text("CONTRÔLER LE DOCUMENT ORIGINAL")
            }
            // Everything a result is later checked against is captured at click time: the token,
            // the owner key, the mission id, a fence snapshot and the page itself.
            Button(
                onClick = {
                    clearReadback()
                    message = ""
                    running = true
                    operationToken += 1
                    val token = operationToken
                    val bilanKey = ecgReviewOwnerKey(data)
                    val mission = data.missionTrackingId
                    val captured = fence.capture()
                    val sourcePage = page
                    workJob = scope.launch {
                        try {
                            // If the reader throws, the exception is handled by the catch clauses
                            // below and no proposal is shown.
                            val result = EcgPrintedReader.read(appContext, sourcePage)
                            // Keep the result only if the bilan, its draft generation and the source page are unchanged.
                            if (operationToken == token && ecgReviewOwnerKey(latestBilan) == bilanKey && latestBilan.missionTrackingId == mission && fence.isCurrent(captured) && !latestBilan.bilanCloture) {
                                // Even when every check passes, the result is dropped without a
                                // message unless its source still matches one of the bilan's
                                // current photos.
                                if (latestBilan.photos.any { result.source.matches(it) }) {
                                    reading = result
                                    // An empty report leaves `reading` set, so the audit text and
                                    // affirmations remain reachable, and the message notes that it
                                    // does not mean a normal ECG.
                                    if (result.report.findings.isEmpty() && result.report.messages.isEmpty()) message = "Aucune mesure avec unité explicite reconnue. Ouvrez le tracé ; cela ne signifie pas que l'ECG est normal."
                                }
                            }
                        } catch (_: TimeoutCancellationException) {
                            if (operationToken == token) message = "Délai de lecture dépassé. Aucun résultat ajouté. Le tracé reste disponible."
                        } catch (cancellation: CancellationException) {
                            // Rethrowing keeps a real cancellation from being reported as a
                            // reading error.
                            throw cancellation
                        } catch (error: Exception) {
                            // Falls back to a generic message when the exception carries none.
                            if (operationToken == token) message = error.message ?: "Lecture ECG impossible."
                        } finally {
                            // Only the operation that still owns the token may clear running and
                            // workJob. A newer read or save has already set them for itself.
                            if (operationToken == token) {
                                running = false
                                workJob = null
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !running && !data.bilanCloture
            ) { Text(if (running) "Lecture / vérification…" else "LIRE LES MESURES IMPRIMÉES DE CETTE PAGE") }
        }
        // The interrupt button appears only while a read or save is running, and it goes through
        // `stopCurrent`.
        if (running) {
            TextButton(onClick = { stopCurrent(); message = "Prélecture annulée. Aucun résultat ajouté." }) { Text("INTERROMPRE LA PRÉLECTURE") }
        }
        if (message.isNotBlank()) Text(message, color = uiText)

        // Copying `reading` into a local value lets the block use it as non-null.
        val result = reading
        if (result != null) {
            Text("Propositions non validées — comparez chaque champ à l’image affichée.", color = uiText, style = MaterialTheme.typography.titleMedium)
            result.report.warnings.forEach { warning -> Text(warning, color = uiMuted) }
            // Each finding is tracked by its list index, which is the key into `editedValues` and
            // `selectedFindings`.
            result.report.findings.forEachIndexed { index, finding ->
                val value = editedValues[index] ?: finding.value
                OutlinedTextField(
                    value = value,
                    onValueChange = { changed ->
                        editedValues = editedValues + (index to changed.take(20))
                        selectedFindings = selectedFindings - index
                        transcriptionAffirmed = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !running,
                    label = {
                        val qualifier = finding.qualifier.takeIf(String::isNotBlank)?.let { " — $it" }.orEmpty()
                        Text("${finding.field.label} (${finding.field.unit})$qualifier")
                    },
                    isError = !validEcgReviewedNumber(value),
                    singleLine = true
                )
                Text("OCR initial : « ${finding.sourceQuote} »", color = uiMuted)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox stays disabled while the edited value fails
                    // `validEcgReviewedNumber`.
                    Checkbox(
                        checked = selectedFindings.contains(index),
                        onCheckedChange = { include ->
                            selectedFindings = if (!include) selectedFindings - index else {
                                // Checking a finding unchecks any other with the same field and
                                // qualifier. For example, if findings 0 and 3 share both and {0}
                                // is selected, checking 3 leaves {3}.
                                selectedFindings.filterNot { result.report.findings[it].field == finding.field && result.report.findings[it].qualifier == finding.qualifier }.toSet() + index
                            }
                            transcriptionAffirmed = false
                        },
                        enabled = !running && validEcgReviewedNumber(value)
                    )
                    Text("Valeur comparée à la page affichée", color = uiText)
                }
            }
            // Report messages follow the same index scheme, with edits capped at 1000 characters.
            result.report.messages.forEachIndexed { index, rawText ->
                val value = editedMessages[index] ?: rawText
                OutlinedTextField(
                    value = value,
                    onValueChange = {
                        editedMessages = editedMessages + (index to it.take(1000))
                        selectedMessages = selectedMessages - index
                        transcriptionAffirmed = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !running,
                    label = { Text("Texte du compte rendu") },
                    singleLine = false,
                    minLines = 2
                )
                Text("OCR initial : « $rawText »", color = uiMuted)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A message can be selected only while its text is not blank.
                    Checkbox(
                        checked = selectedMessages.contains(index),
                        onCheckedChange = {
                            selectedMessages = if (it) selectedMessages + index else selectedMessages - index
                            transcriptionAffirmed = false
                        },
                        enabled = !running && value.isNotBlank()
                    )
                    Text("Texte comparé au compte rendu", color = uiText)
                }
            }
            TextButton(onClick = { showAuditText = !showAuditText }) { Text(if (showAuditText) "Masquer le texte OCR" else "Voir le texte OCR intégral") }
            // Shows the full OCR text so the user can check the proposals against everything that
            // was read.
            if (showAuditText) Text(result.rawText, color = uiMuted)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Unlike the transcription affirmation, the patient-and-date affirmation is not
                // withdrawn by edits or selection changes.
                Checkbox(checked = locationAffirmed, onCheckedChange = { locationAffirmed = it }, enabled = !running)
                Text("J'ai vérifié le patient et la date de cet ECG pour ce bilan.", color = uiText)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = transcriptionAffirmed, onCheckedChange = { transcriptionAffirmed = it }, enabled = !running)
                Text("J'ai comparé les éléments cochés au document. Cette étape valide leur transcription.", color = uiText)
            }
            // Shown when the bilan already holds a review whose source path equals this result's
            // path.
            if (ecgDocumentReviews(data).any { it.source.path == result.source.path }) {
                Text("Cette sélection remplacera la transcription relue de cette page. L’image de la page est conservée.", color = uiMuted)
            }
            // Saving needs both affirmations and at least one selected measurement or message.
            val canSave = !running && locationAffirmed && transcriptionAffirmed && (selectedFindings.isNotEmpty() || selectedMessages.isNotEmpty())
            Button(
                onClick = {
                    val current = reading
                    if (current == null || !locationAffirmed || !transcriptionAffirmed || running) return@Button
                    val source = current.source
                    val ocrText = current.rawText
                    val findings = selectedFindings.sorted().map { index ->
                        val finding = current.report.findings[index]
                        EcgReviewedValue(finding.field, editedValues[index] ?: finding.value, finding.value, finding.sourceQuote, finding.qualifier)
                    }
                    val messages = selectedMessages.sorted().map { index ->
                        val originalMessage = current.report.messages[index]
                        EcgReviewedMessage(editedMessages[index] ?: originalMessage, originalMessage)
                    }
                    val reviewedAt = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE).format(Date())
                    val review = EcgDocumentReview(source, ocrText, findings, messages, reviewedAt)
                    val bilanKey = ecgReviewOwnerKey(data)
                    val mission = data.missionTrackingId
                    val captured = fence.capture()
                    operationToken += 1
                    val token = operationToken
                    running = true
                    message = ""
                    workJob = scope.launch {
                        try {
                            // The source file's hash check runs on the IO dispatcher; its outcome
                            // is passed to `commit` rather than stopping the save.
                            val stillMatches = withContext(Dispatchers.IO) { source.matchesCurrentFileByHash() }
                            if (operationToken == token) {
                                // The affirmation flags are read at this moment, after the hash
                                // check, and go to `commit` together with the key, mission and
                                // fence snapshot captured at click time.
                                val saved = commit(EcgReviewCommit(bilanKey, mission, captured, review, stillMatches, locationAffirmed, transcriptionAffirmed))
                                // Either outcome clears the proposals; after a refusal the user
                                // must read the page again.
                                if (saved) {
                                    clearReadback()
                                    message = "Transcription relue enregistrée dans le bilan. L'interprétation médicale du tracé reste distincte."
                                } else {
                                    clearReadback()
                                    message = "Ajout refusé : dossier, source ou sélection à vérifier. Relancez la prélecture."
                                }
                            }
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (_: Exception) {
                            // Any other failure, whether from the hash check or from `commit`,
                            // ends with nothing added.
                            if (operationToken == token) message = "Source ECG non vérifiable. Aucun résultat ajouté."
                        } finally {
                            if (operationToken == token) {
                                running = false
                                workJob = null
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSave
            ) { Text("AJOUTER LA TRANSCRIPTION RELUE AU BILAN") }
        }
        // The reviewed transcription shown is the one whose source path equals the displayed
        // page's path.
        val existing = ecgDocumentReviews(data).firstOrNull { it.source.path == page?.path }
        if (existing != null) {
            Text("Transcription déjà relue : ${existing.values.size} mesure(s), ${existing.messages.size} texte(s). ${existing.reviewedAt}", color = uiText)
            TextButton(
                onClick = {
                    message = if (remove(ecgReviewOwnerKey(data), fence.capture(), existing.source.path)) "Transcription retirée ; tracé conservé." else "Retrait non enregistré. Vérifiez le dossier et sa sauvegarde."
                },
                enabled = !running && !data.bilanCloture
            ) { Text("RETIRER LA TRANSCRIPTION RELUE DE CE BILAN") }
        }
    }
}
