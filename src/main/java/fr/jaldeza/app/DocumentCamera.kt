package fr.jaldeza.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

/**
 * Photographs one document page into target (a file the capture store prepared), asking for the
 * camera permission first when needed. onResult gets the file and whether the camera wrote it;
 * a refusal of the permission counts as no photo.
 */
@Composable
internal fun rememberDocumentCamera(onResult: (File, Boolean) -> Unit): (File) -> Unit {
    val context = LocalContext.current
    val currentOnResult = rememberUpdatedState(onResult)
    val target = remember { arrayOfNulls<File>(1) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        target[0]?.let { currentOnResult.value(it, taken) }
        target[0] = null
    }
    fun launch(file: File) {
        target[0] = file
        camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val file = target[0] ?: return@rememberLauncherForActivityResult
        if (granted) launch(file) else {
            target[0] = null
            currentOnResult.value(file, false)
        }
    }
    return { file ->
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launch(file)
        } else {
            target[0] = file
            permission.launch(Manifest.permission.CAMERA)
        }
    }
}
