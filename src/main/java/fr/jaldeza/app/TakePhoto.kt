package fr.jaldeza.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

/** The camera writes here; the file is sealed into the photos folder, then removed. */
internal fun cameraCaptureDirectory(context: Context) = File(context.cacheDir, "camera_capture")

internal fun photoDirectory(context: Context) = File(context.filesDir, "jaldeza_photos")

/**
 * Opens the camera for a photo of this bilan. The owner, draft generation and paths are kept in
 * state before the camera starts, so the result is checked against the bilan that asked for it.
 * Without the camera permission, the permission is asked first and the photo taken once granted.
 */
internal fun takePhoto(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingCapturePath: MutableState<String?>,
    latestPhotoBilan: State<BilanData>,
    pendingPhotoOwner: MutableState<String>,
    pendingPhotoGeneration: MutableState<Long>,
    pendingCategory: MutableState<String>,
    pendingDestinationPath: MutableState<String?>,
    category: String,
) {
    val bilan = latestPhotoBilan.value
    if (bilan.bilanCloture || bilan.missionTrackingId.isBlank()) {
        Toast.makeText(context, "Ouvrez une mission non clôturée avant de prendre une photo.", Toast.LENGTH_LONG).show()
        return
    }
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        return
    }
    // A photo still pending from an earlier capture is dropped: only one capture runs at a time.
    pendingCapturePath.value?.let { File(it).delete() }
    val id = UUID.randomUUID().toString()
    val source = File(cameraCaptureDirectory(context).apply { mkdirs() }, "$id.jpg")
    pendingCapturePath.value = source.absolutePath
    pendingDestinationPath.value = File(photoDirectory(context), "$id.jpg.amb").absolutePath
    pendingPhotoOwner.value = captureOwnerKey(bilan)
    pendingPhotoGeneration.value = draftWriteFence.capture()
    pendingCategory.value = category
    try {
        cameraLauncher.launch(FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, source))
    } catch (e: ActivityNotFoundException) {
        pendingCapturePath.value = null
        pendingDestinationPath.value = null
        Toast.makeText(context, "Aucune application appareil photo disponible.", Toast.LENGTH_LONG).show()
    }
}
