/*
 * Resets the given preview state so it holds no PhotoItem.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal fun clearPreview(previewState: MutableState<PhotoItem?>) {
    previewState.value = null
}
