package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** A camera photo joins the bilan it was taken for, while that draft is still the open one. */
internal fun bilanWithCapturedPhoto(current: BilanData, owner: String, generation: Long, photo: PhotoItem): BilanData? =
    if (canAttachCapturedPhoto(current, owner) && draftWriteFence.isCurrent(generation)) {
        current.copy(photos = current.photos + photo)
    } else {
        null
    }

/** Imported ECG pages join the bilan only if it is still the one the import started for. */
internal fun bilanWithEcgPages(current: BilanData, scope: EcgImportScope, pages: List<PhotoItem>): BilanData? =
    if (pages.isNotEmpty() && scope.matches(current, draftWriteFence.capture())) {
        current.copy(photos = current.photos + pages)
    } else {
        null
    }

/** Turns one photo by a quarter turn (±90); its pixels are never rewritten. */
internal fun bilanWithRotatedPhoto(current: BilanData, photo: PhotoItem, degrees: Int): BilanData? {
    val index = current.photos.indexOf(photo)
    if (current.bilanCloture || index < 0) return null
    val turned = photo.copy(rotationDegrees = ((photo.rotationDegrees + degrees) % 360 + 360) % 360)
    return current.copy(photos = current.photos.toMutableList().also { it[index] = turned })
}

/**
 * Saves the changed bilan as the draft before showing it, like every edit. False when the change
 * is refused, the generation is no longer current, or the draft could not be written.
 */
internal fun commitPhotosChange(
    context: Context,
    bilan: MutableState<BilanData>,
    generation: Long,
    change: (BilanData) -> BilanData?,
): Boolean {
    val next = change(bilan.value) ?: return false
    if (!saveLocalDraft(context, next, generation)) return false
    bilan.value = next
    return true
}
