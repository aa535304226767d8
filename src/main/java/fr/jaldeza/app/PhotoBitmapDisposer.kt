/*
 * Shaped as a DisposableEffect body whose result, when disposed, recycles the captured bitmap. The
 * guard skips a bitmap that is already recycled.
 */
package fr.jaldeza.app

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class PhotoBitmapDisposer(
    private val bitmap: Bitmap
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(
        disposableEffectScope: DisposableEffectScope
    ): DisposableEffectResult {
        return object : DisposableEffectResult {
            override fun dispose() {
                    if (!bitmap.isRecycled) bitmap.recycle()
            }
        }
    }
}
