/*
 * Adapts photo rotation to a (PhotoItem, Int) -> Boolean function: bilanWithRotatedPhoto builds
 * the changed bilan, commitPhotosChange saves it, and its Boolean is returned.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Turns a photo from the fullscreen preview (±90 degrees). */
internal class RotatePhotoInBilan(
    private val context: Context,
    private val bilan: MutableState<BilanData>,
    private val activeDraftGeneration: MutableState<Long>,
) : (PhotoItem, Int) -> Boolean {
    /**
     * The generation is read at each call, not when the object is built, so the draft generation
     * current at that moment is the one passed.
     */
    override fun invoke(photo: PhotoItem, degrees: Int): Boolean =
        commitPhotosChange(context, bilan, activeDraftGeneration.value) { bilanWithRotatedPhoto(it, photo, degrees) }
}
