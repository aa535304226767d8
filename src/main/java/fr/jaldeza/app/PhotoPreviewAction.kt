/*
 * Click handler that stores the captured photo in photoToPreview, so composables reading that
 * state recompose with it.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class PhotoPreviewAction(
    private val photo: PhotoItem,
    private val photoToPreview: MutableState<PhotoItem?>
) : () -> Unit {
    override fun invoke() {
        photoToPreview.value = photo
    }
}
