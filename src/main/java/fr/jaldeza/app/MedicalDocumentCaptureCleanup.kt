/*
 * Deletes captured document files when this composable leaves composition, unless the retention
 * callback returns true at that moment.
 */
package fr.jaldeza.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import java.io.File

@Composable
fun MedicalDocumentCaptureCleanup(
    paths: List<String>,
    pendingPath: String,
    retainFilesOnDispose: () -> Boolean
) {
    val currentPaths by rememberUpdatedState(paths)
    val currentPendingPath by rememberUpdatedState(pendingPath)
    val retainFilesOnDisposeState by rememberUpdatedState(retainFilesOnDispose)

    // Keyed on Unit, the effect is set up once, so the updated states above are what let it see
    // later paths.
    DisposableEffect(Unit) {
        onDispose {
            if (!retainFilesOnDisposeState()) {
                currentPaths.forEach { File(it).delete() }
                currentPendingPath.takeIf { it.isNotBlank() }?.let { File(it).delete() }
            }
        }
    }
}
