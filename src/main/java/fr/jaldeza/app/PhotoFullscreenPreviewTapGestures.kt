/*
 * Handles double taps on the fullscreen photo by writing new zoom and pan values into state owned
 * by the caller.
 */
package fr.jaldeza.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.photoFullscreenPreviewTapGestures(
    zoom: MutableFloatState,
    translation: MutableState<Offset>
) {
    // Double tap toggles between the fitted view and a 2.5x zoom
    detectTapGestures(onDoubleTap = {
        if (zoom.floatValue > 1.05f) {
            // Any zoom above 1.05 counts as zoomed. A leftover 1.03 therefore jumps to 2.5 on a
            // double tap, while 2.5 returns to 1.0.
            zoom.floatValue = 1.0f
            // Panning is cleared only when returning to the fitted view; zooming in keeps the
            // current translation.
            translation.value = Offset.Zero
        } else {
            zoom.floatValue = 2.5f
        }
    })
}
