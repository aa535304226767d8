/*
 * Answers whether a captured camera photo may still be attached to the current bilan.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class CanAttachCameraPhotoCheck(
    private val latestPhotoBilan: State<BilanData>,
    private val pendingPhotoOwner: MutableState<String>,
    private val pendingPhotoGeneration: MutableState<Long>,
) : () -> Boolean {
    /**
     * True only when canAttachCapturedPhoto accepts the latest bilan for the recorded owner and
     * the fence accepts the stored generation. The fence is not consulted when the first check
     * fails.
     */
    override fun invoke(): Boolean = canAttachCapturedPhoto(
        latestPhotoBilan.value,
        pendingPhotoOwner.value,
    ) && draftWriteFence.isCurrent(pendingPhotoGeneration.value)
}
