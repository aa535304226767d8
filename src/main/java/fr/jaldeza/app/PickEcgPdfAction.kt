/*
 * Opens a PDF picker for an ECG document. Before launching, it records the bilan's mission
 * tracking id, owner key and current draft write generation, so a later result can be tied to
 * them.
 */
package fr.jaldeza.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableLongState

internal class PickEcgPdfAction(
    private val ecgPdfLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val currentEcgBilan: State<BilanData>,
    private val ecgPickerScope: MutableState<String?>,
    private val ecgPickerOwner: MutableState<String>,
    private val ecgPickerGeneration: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        // The three values are written before launch, so they are already set when any picker
        // result comes back.
        ecgPickerScope.value = currentEcgBilan.value.missionTrackingId
        ecgPickerOwner.value = nativeEcgOwnerKey(currentEcgBilan.value)
        ecgPickerGeneration.longValue = draftWriteFence.capture()
        ecgPdfLauncher.launch(arrayOf("application/pdf"))
    }
}
