/*
 * On disposal, recycles whichever bitmap latestBitmap holds at that moment, and does nothing when
 * it holds null.
 */
package fr.jaldeza.app

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class MedicalDocumentSourcePreviewDisposable(
    private val latestBitmap: State<Bitmap?>
) : DisposableEffectResult {
    override fun dispose() {
        latestBitmap.value?.recycle()
    }
}
