/*
 * Deletes the captured page files and any non-blank pending file when its Compose effect is
 * disposed, reading the states' values at that moment.
 */
package fr.jaldeza.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import java.io.File

private class MedicalDocumentCleanupResult(
    private val pathsState: State<List<String>>,
    private val pendingState: State<String>
) : DisposableEffectResult {
    override fun dispose() {
        pathsState.value.forEach { File(it).delete() }
        pendingState.value.takeIf { it.isNotBlank() }?.let { File(it).delete() }
    }
}
