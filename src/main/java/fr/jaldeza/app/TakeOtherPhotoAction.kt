/*
 * Starts a camera capture filed under the "Autre" category by passing every launcher and
 * pending-state holder to takePhoto.
 */
package fr.jaldeza.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class TakeOtherPhotoAction(
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingCapturePath: MutableState<String?>,
    private val latestPhotoBilan: State<BilanData>,
    private val pendingPhotoOwner: MutableState<String>,
    private val pendingPhotoGeneration: MutableState<Long>,
    private val pendingCategory: MutableState<String>,
    private val pendingDestinationPath: MutableState<String?>,
) : () -> Unit {
    /**
     * takePhoto receives the MutableState holders themselves, not their current values, so it can
     * read or update the pending path, owner, generation, category and destination.
     * latestPhotoBilan is passed as read-only State. The category argument is always the fixed
     * string "Autre".
     */
    override fun invoke() {
        takePhoto(
            context,
            cameraLauncher,
            cameraPermissionLauncher,
            pendingCapturePath,
            latestPhotoBilan,
            pendingPhotoOwner,
            pendingPhotoGeneration,
            pendingCategory,
            pendingDestinationPath,
            "Autre",
        )
    }
}
