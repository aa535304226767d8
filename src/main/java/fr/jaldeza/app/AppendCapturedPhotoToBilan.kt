package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** The photos screen's appendPhoto: links a sealed camera photo to the bilan it was taken for. */
internal class AppendCapturedPhotoToBilan(
    private val draftGeneration: Long,
    private val context: Context,
    private val bilan: MutableState<BilanData>,
) : (String, Long, PhotoItem) -> Boolean {
    override fun invoke(owner: String, generation: Long, photo: PhotoItem): Boolean =
        commitPhotosChange(context, bilan, draftGeneration) { bilanWithCapturedPhoto(it, owner, generation, photo) }
}
