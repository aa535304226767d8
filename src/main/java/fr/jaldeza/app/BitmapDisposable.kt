/*
 * Compose effect cleanup that recycles the held bitmap, if any, on dispose.
 */
package fr.jaldeza.app

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

class BitmapDisposable(private val bitmap: Bitmap?) : DisposableEffectResult {
    override fun dispose() {
        bitmap?.recycle()
    }
}
