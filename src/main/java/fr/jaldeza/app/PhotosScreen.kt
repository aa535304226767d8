/*
 * Shows a bilan's photos and ECG material and handles how new material enters the bilan: a camera
 * photo, a chosen ECG PDF or the device receiver. It also offers a fullscreen preview in which a
 * photo can be turned. Each change goes through a commit callback when the caller gives one.
 * Otherwise a fallback builds the new bilan from the latest composed bilan and passes it to
 * onBilanChange. A capture and a PDF pick both record, in saveable state, the bilan owner and
 * draft generation they were started for. Their results are checked against the current bilan and
 * draftWriteFence before anything is attached. Dialogs for withdrawing a review, the FTP password,
 * the receiver settings and the preview are driven by the state holders declared here.
 */
package fr.jaldeza.app

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlin.concurrent.thread

/**
 * Photos and ECG of the bilan. The five callbacks after onNext commit into the bilan under
 * a draft generation and say whether the change was saved: onAppendPhoto appends a camera
 * photo (owner, generation, photo), onCommitEcgPages the pages of an imported ECG,
 * onSaveEcgReview saves a reviewed ECG transcription, onRemoveEcgReview withdraws one (owner,
 * generation, page path), onRotatePhoto turns a photo. The older router gives none of
 * them; its edits then go through onBilanChange.
 */
@Composable
fun PhotosScreen(
    context: Context,
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onAppendPhoto: ((String, Long, PhotoItem) -> Boolean)? = null,
    onCommitEcgPages: ((EcgImportScope, List<PhotoItem>) -> Boolean)? = null,
    onSaveEcgReview: ((EcgReviewCommit) -> Boolean)? = null,
    onRemoveEcgReview: ((String, Long, String) -> Boolean)? = null,
    onRotatePhoto: ((PhotoItem, Int) -> Boolean)? = null,
) {
    // Launcher results and the import thread run after this composition. They read
    // latestBilan.value when they run, so a late photo or PDF is checked against the bilan shown
    // then, not against the one captured at this point.
    val latestBilan = rememberUpdatedState(bilan)
    val latestChange = rememberUpdatedState(onBilanChange)
    // Returns true only when the change builder produced a bilan, after passing it to the latest
    // onBilanChange. A refused change (null) returns false and onBilanChange is not called.
    fun viaBilanChange(next: BilanData?): Boolean = next?.also { latestChange.value(it) } != null
    // Only appendPhoto and commitEcgPages are wrapped in rememberUpdatedState, because the camera
    // result and the import thread read them later. The other three callbacks are read during
    // composition.
    val appendPhoto = rememberUpdatedState(onAppendPhoto ?: { owner: String, generation: Long, photo: PhotoItem ->
        viaBilanChange(bilanWithCapturedPhoto(latestBilan.value, owner, generation, photo))
    })
    val commitEcgPages = rememberUpdatedState(onCommitEcgPages ?: { scope: EcgImportScope, pages: List<PhotoItem> ->
        viaBilanChange(bilanWithEcgPages(latestBilan.value, scope, pages))
    })
    val saveEcgReview = onSaveEcgReview ?: { commit: EcgReviewCommit -> viaBilanChange(bilanWithEcgReview(latestBilan.value, commit)) }
    val removeEcgReview = onRemoveEcgReview ?: { owner: String, generation: Long, path: String ->
        viaBilanChange(bilanWithoutEcgReview(latestBilan.value, owner, generation, path))
    }
    // bilanWithRotatedPhoto returns null for a closed bilan or a photo no longer in the list. The
    // fallback then returns false and the preview shows "Rotation non enregistrée."
    val rotatePhoto = onRotatePhoto ?: { photo: PhotoItem, degrees: Int -> viaBilanChange(bilanWithRotatedPhoto(latestBilan.value, photo, degrees)) }

    // Camera: what the capture was started for is saved, as the activity may be recreated while
    // the camera app is in front.
    val pendingCapturePath = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingDestinationPath = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingPhotoOwner = rememberSaveable(init = PendingPhotoOwnerInit)
    val pendingPhotoGeneration = rememberSaveable(init = PendingPhotoGenerationInit)
    val pendingCategory = rememberSaveable { mutableStateOf("Autre") }
    // Both paths are read and then cleared before anything else, so a repeated result cannot reuse
    // them. Without both paths nothing was started from here and the result is ignored. A
    // cancelled capture deletes the camera's temporary file.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val sourcePath = pendingCapturePath.value
        val destinationPath = pendingDestinationPath.value
        pendingCapturePath.value = null
        pendingDestinationPath.value = null
        if (sourcePath == null || destinationPath == null) return@rememberLauncherForActivityResult
        if (!saved) {
            File(sourcePath).delete()
            return@rememberLauncherForActivityResult
        }
        val destination = File(destinationPath)
        // storeCapturedPhoto receives the attach check and the append step, both built from the
        // saved owner, generation and category. Any exception turns into the toast: its message,
        // or "Photo non conservée." when it has none.
        val message = try {
            storeCapturedPhoto(
                context,
                File(sourcePath),
                destination,
                CanAttachCameraPhotoCheck(latestBilan, pendingPhotoOwner, pendingPhotoGeneration),
                PhotoCaptureAppend(destination, appendPhoto, pendingPhotoOwner, pendingPhotoGeneration, pendingCategory),
            )
            "Photo chiffrée et ajoutée au bilan."
        } catch (e: Exception) {
            e.message ?: "Photo non conservée."
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
    // The permission callback calls takeOtherPhoto, but the action can only be built once that
    // launcher exists. lateinit breaks the cycle, and the assignment below is done long before a
    // permission answer can arrive.
    lateinit var takeOtherPhoto: () -> Unit
    // When permission is granted the capture is tried again. When it is refused only a toast
    // appears.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takeOtherPhoto() else Toast.makeText(context, "Autorisez l'appareil photo pour prendre la photo.", Toast.LENGTH_LONG).show()
    }
    takeOtherPhoto = TakeOtherPhotoAction(
        context, cameraLauncher, cameraPermissionLauncher, pendingCapturePath, latestBilan,
        pendingPhotoOwner, pendingPhotoGeneration, pendingCategory, pendingDestinationPath,
    )

    // ECG: PDF chosen on the tablet, and the PC-ECG500 receiver.
    val ecgImportFence = remember { AsyncResultFence() }
    // While true, the import button below is disabled, so a second PDF cannot be picked during an
    // import.
    val ecgImportInProgress = remember { mutableStateOf(false) }
    val ecgPickerScope = rememberSaveable(init = EcgPickerScopeInit)
    val ecgPickerOwner = rememberSaveable(init = EcgPickerOwnerInit)
    val ecgPickerGeneration = rememberSaveable(init = EcgPickerGenerationInit)
    // The mission recorded when the picker opened is read and cleared. A cancelled picker (null
    // uri) or a missing mission ends the import here.
    val ecgPdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val mission = ecgPickerScope.value
        ecgPickerScope.value = null
        if (uri == null || mission.isNullOrBlank()) return@rememberLauncherForActivityResult
        // The scope is rebuilt from the saved owner and generation, which survive recreation of
        // the activity while the picker is in front.
        val scope = EcgImportScope(mission, ecgPickerOwner.value, ecgPickerGeneration.longValue)
        // The user may have switched dossier or started a new draft while the picker was open.
        // Then the match against the current bilan and a fresh fence capture fails, and nothing is
        // imported.
        if (!scope.matches(latestBilan.value, draftWriteFence.capture())) {
            Toast.makeText(context, "Le dossier a changé. Import ECG annulé.", Toast.LENGTH_LONG).show()
            return@rememberLauncherForActivityResult
        }
        // The fence is started for this mission. Its token and the fence both go to the task,
        // together with the in-progress flag.
        val token = ecgImportFence.start(mission)
        ecgImportInProgress.value = true
        // The PDF is read on its own thread. commitEcgPages is passed as its State holder, so the
        // task calls whichever commit callback is current when it finishes.
        thread(name = "ecg-pdf-import", block = EcgPdfImportTask(
            context, uri, mission, ecgImportFence, token, ecgImportInProgress, scope, latestBilan, commitEcgPages,
        ))
    }
    // The receiver outlives the screen: shown again, the card finds it running for this bilan.
    val ecgReceiverActive = remember { mutableStateOf(EcgSftpReceiverService.isReceiving(bilan.ecgReceptionId)) }
    // The saved password is loaded once for the screen's lifetime. Typing changes only
    // ftpPasswordDraft until the dialog's save action runs.
    val configuredFtpPassword = remember { mutableStateOf(loadEcgFtpPassword(context)) }
    val ftpPasswordDraft = remember { mutableStateOf(configuredFtpPassword.value) }
    val showEcgPasswordConfig = remember { mutableStateOf(false) }
    val showEcgSettings = remember { mutableStateOf(false) }
    // Holds the page path and draft generation of the review waiting for confirmation. While it is
    // non-null the withdrawal dialog further down is shown.
    val pendingWithdrawal = remember { mutableStateOf<Pair<String, Long>?>(null) }
    val withdrawalFailed = remember { mutableStateOf(false) }
    val photoToPreview = remember { mutableStateOf<PhotoItem?>(null) }

    // Forward navigation goes to onNext under the label "TRANSPORT →".
    FormScreen("PHOTOS & ECG", "Photos du bilan et ECG du PC-ECG500", onBack, onNext, "TRANSPORT →") {
        Button(onClick = takeOtherPhoto, modifier = Modifier.fillMaxWidth()) { Text("📷 PRENDRE UNE PHOTO") }
        if (bilan.photos.isEmpty()) Text("Aucune photo dans ce bilan.", color = uiMuted)
        bilan.photos.forEachIndexed { index, photo ->
            key(photo.path) {
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        PhotoThumbnail(context, photo)
                        Column(Modifier.weight(1f).padding(start = 10.dp)) {
                            Text(photo.category, fontWeight = FontWeight.Bold, color = uiText)
                            // The date of a photo is edited through onBilanChange at its index,
                            // never through the commit callbacks above.
                            Field("Date et heure", photo.dateTime, PhotoDateChange(onBilanChange, bilan, index))
                            OutlinedButton(onClick = PhotoPreviewAction(photo, photoToPreview)) { Text("Voir en plein écran") }
                        }
                    }
                }
            }
        }

        Text("ECG", fontWeight = FontWeight.Bold, color = uiText)
        // Composable classes are called, not passed: the Compose compiler does not lower them to slots.
        Card(modifier = Modifier.fillMaxWidth()) {
            // The built content is invoked with the Card's ColumnScope (this). It receives the
            // import fence and commitEcgPages like the PDF path.
            PhotosScreenColumnContent(
                bilan, context, ecgReceiverActive, onBilanChange, configuredFtpPassword, ftpPasswordDraft,
                showEcgPasswordConfig, showEcgSettings, ecgImportInProgress, ecgImportFence, latestBilan, commitEcgPages,
            )(this)
        }
        // The conditions match what the picker result needs. A bilan without a mission id could
        // not carry an import, and a closed bilan takes no new pages.
        Button(
            onClick = PickEcgPdfAction(ecgPdfLauncher, latestBilan, ecgPickerScope, ecgPickerOwner, ecgPickerGeneration),
            enabled = !ecgImportInProgress.value && !bilan.bilanCloture && bilan.missionTrackingId.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { EcgImportButtonLabel(ecgImportInProgress)(this) }
        EcgOriginalPdfExport(bilan, draftWriteFence)
        EcgPrintedReviewPanel(bilan, draftWriteFence, saveEcgReview, removeEcgReview) { photoToPreview.value = it }
        if (!bilan.bilanCloture) {
            // Withdrawal buttons appear only while the bilan is open. Each button is given the
            // review and the two state holders that drive the dialog and the error line.
            ecgDocumentReviews(bilan).forEachIndexed { index, review ->
                OutlinedButton(
                    onClick = WithdrawEcgReviewAction(review, withdrawalFailed, pendingWithdrawal),
                    modifier = Modifier.fillMaxWidth(),
                ) { WithdrawEcgReviewLabel(index, review)(this) }
            }
            // The red line stays while withdrawalFailed is true. That flag is handed to the
            // withdrawal actions.
            if (withdrawalFailed.value) Text("Retrait non enregistré. Vérifiez le dossier et sa sauvegarde.", color = uiRed)
        }
        EcgAcquiredSignalPanel(bilan, draftWriteFence)
        // Rebuilt at every composition: each keeps the bilan it was built with.
        Field("Fabricant de l'appareil ECG", bilan.ecgAppareilFabricant, UpdateEcgDeviceManufacturer(onBilanChange, bilan))
        Field("Modèle de l'appareil ECG", bilan.ecgAppareilModele, UpdateEcgDeviceModel(onBilanChange, bilan))
        Field("Numéro de série de l'appareil ECG", bilan.ecgAppareilNumeroSerie, UpdateEcgDeviceSerial(onBilanChange, bilan))
    }

    // The owner passed to removeEcgReview is computed from the bilan at this composition. The path
    // and generation are those stored when the withdrawal was requested.
    pendingWithdrawal.value?.let { (path, generation) ->
        AlertDialog(
            onDismissRequest = ClearPendingWithdrawalAction(pendingWithdrawal),
            title = { Text("Retirer la transcription relue ?") },
            text = { Text("La page ECG reste dans le bilan ; seule sa transcription relue est retirée.") },
            confirmButton = { ConfirmWithdrawalButton(removeEcgReview, ecgReviewOwnerKey(bilan), generation, path, pendingWithdrawal, withdrawalFailed)() },
            dismissButton = { CancelWithdrawalButton(pendingWithdrawal)() },
        )
    }
    // The text states the password rule, 6 to 64 characters with no space. Saving and starting the
    // receiver are left to SavePasswordAndStartReceiverAction, which gets the draft, the saved
    // password and both dialog flags.
    if (showEcgPasswordConfig.value) {
        AlertDialog(
            onDismissRequest = HideEcgPasswordConfigAction(showEcgPasswordConfig),
            title = { Text("Mot de passe FTP du PC-ECG500") },
            text = {
                Column {
                    Text("À saisir aussi sur le PC-ECG500, utilisateur jaldeza. 6 à 64 caractères, sans espace.")
                    OutlinedTextField(
                        value = ftpPasswordDraft.value,
                        onValueChange = FtpPasswordDraftChangeHandler(ftpPasswordDraft),
                        label = { Text("Mot de passe") },
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = SavePasswordAndStartReceiverAction(
                    context, ftpPasswordDraft, configuredFtpPassword, showEcgPasswordConfig, bilan, onBilanChange,
                    ecgReceiverActive, showEcgSettings,
                )) { Text("Enregistrer et démarrer") }
            },
            dismissButton = { TextButton(onClick = HideEcgPasswordConfigAction(showEcgPasswordConfig)) { Text("Annuler") } },
        )
    }
    // Port 2121 and user jaldeza are fixed text here, the same user named in the password dialog.
    if (showEcgSettings.value) {
        AlertDialog(
            onDismissRequest = HideEcgSettingsAction(showEcgSettings),
            title = { Text("Réglages de réception du PC-ECG500") },
            text = {
                Column {
                    Text("Sur le PC-ECG500 : Export → FTP → PDF, avec :")
                    // Several local addresses are joined with " / ". With none, the line asks for
                    // the Wi-Fi address to be checked.
                    Text("Serveur : ${localEcgReceiverAddresses(context).ifEmpty { listOf("adresse Wi-Fi à vérifier") }.joinToString(" / ")}")
                    Text("Port : 2121")
                    Text("Utilisateur : jaldeza")
                    // Shows the saved password, not the draft being typed.
                    Text("Mot de passe : ${configuredFtpPassword.value}")
                }
            },
            confirmButton = { TextButton(onClick = HideEcgSettingsAction(showEcgSettings)) { Text("OK") } },
        )
    }
    photoToPreview.value?.let { chosen ->
        // The bilan's copy is shown, so a turn made from the menu appears at once.
        val shown = bilan.photos.firstOrNull { it.path == chosen.path } ?: chosen
        // A closed bilan, or a photo no longer in it, gives no rotation callback. A turn adds ±90
        // modulo 360, kept positive. For example, 270 + 90 gives 0, and 0 − 90 gives ((−90 % 360)
        // + 360) % 360 = 270.
        val onRotate: ((Int) -> Unit)? = if (bilan.bilanCloture || shown !in bilan.photos) null else { degrees ->
            if (!rotatePhoto(shown, degrees)) Toast.makeText(context, "Rotation non enregistrée.", Toast.LENGTH_LONG).show()
        }
        // Closing the preview clears photoToPreview, which removes the dialog at the next
        // composition.
        PhotoFullscreenPreview(context, shown, onRotate) { clearPreview(photoToPreview) }
    }
}

@Composable
private fun PhotoThumbnail(context: Context, photo: PhotoItem) {
    // Thumbnails are decoded at size 256 and keyed on path and rotation, so a turn decodes the
    // image again.
    val bitmap = remember(photo.path, photo.rotationDegrees) { decodePhotoBitmap(context, photo.path, 256, photo.rotationDegrees) }
    if (bitmap == null) {
        // An unreadable image returns before the DisposableEffect below, so only a decoded bitmap
        // is ever handed to a disposer.
        Text("Image illisible", color = uiMuted)
        return
    }
    // Keyed on the bitmap: a new decode, or the card leaving the list, hands the previous bitmap
    // to PhotoBitmapDisposer.
    DisposableEffect(bitmap, effect = PhotoBitmapDisposer(bitmap))
    Image(bitmap.asImageBitmap(), contentDescription = photo.category, modifier = Modifier.size(96.dp))
}

/** Fullscreen page: double tap zooms, pinch zooms and pans, the menu turns, shares or closes. */
@Composable
private fun PhotoFullscreenPreview(context: Context, photo: PhotoItem, onRotate: ((Int) -> Unit)?, onDismiss: () -> Unit) {
    // The fullscreen decode uses size 2048 against 256 for a thumbnail, under the same path and
    // rotation keys.
    val bitmap = remember(photo.path, photo.rotationDegrees) { decodePhotoBitmap(context, photo.path, 2048, photo.rotationDegrees) }
    if (bitmap != null) DisposableEffect(bitmap, effect = PhotoBitmapDisposer(bitmap))
    // Zoom and pan are reset for each photo path, not for each rotation, so a turn keeps the
    // current zoom.
    val zoom = remember(photo.path) { mutableFloatStateOf(1f) }
    val translation = remember(photo.path) { mutableStateOf(Offset.Zero) }
    val menuExpanded = remember { mutableStateOf(false) }
    val shareInProgress = remember { mutableStateOf(false) }
    // Without the platform's default width the dialog covers the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "${photo.category} · ${photo.dateTime}",
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(photo.path) { photoFullscreenPreviewTapGestures(zoom, translation) }
                        .pointerInput(photo.path) {
                            // Zoom is clamped between 1 and 5. For example, at 4 a pinch factor of
                            // 1.5 gives 6, which is stored as 5. Pinching below 1 stores 1.
                            detectTransformGestures { _, pan, gestureZoom, _ ->
                                zoom.floatValue = (zoom.floatValue * gestureZoom).coerceIn(1f, 5f)
                                // Panning adds up only while zoomed. Back at 1 the offset returns
                                // to zero, so an unzoomed image cannot be dragged aside.
                                translation.value = if (zoom.floatValue > 1f) translation.value + pan else Offset.Zero
                            }
                        }
                        .graphicsLayer {
                            // The layer reads zoom and translation while drawing, so a gesture
                            // redraws the image without recomposing the dialog.
                            scaleX = zoom.floatValue
                            scaleY = zoom.floatValue
                            translationX = translation.value.x
                            translationY = translation.value.y
                        },
                )
            } else {
                Text("Photo illisible sur cette tablette.", color = Color.White, modifier = Modifier.align(Alignment.Center))
            }
            Box(Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                Button(onClick = { menuExpanded.value = true }) { Text("Menu") }
                DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                    // The menu items receive the rotation callback, the zoom and pan state, the
                    // share flag and onDismiss, so they can turn, reset, share or close from the
                    // same state.
                    PhotoFullscreenPreviewDropdownContent(onRotate, menuExpanded, bitmap, photo, zoom, translation, onDismiss, shareInProgress, context)
                }
            }
        }
    }
}
