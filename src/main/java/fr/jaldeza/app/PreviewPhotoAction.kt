/*
 * Click handler that stores the captured photo in photoToPreview, marking it as the item to
 * preview.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class PreviewPhotoAction(
    private val photo: PhotoItem,
    private val photoToPreview: MutableState<PhotoItem?>
) : () -> Unit {
    override fun invoke() {
        photoToPreview.value = photo
    }
}
