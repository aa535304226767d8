/*
 * Builds a PhotoItem from the pending category, the destination's absolute path and the current
 * date-time. It hands that item, with the pending owner and generation, to the appendPhoto
 * callback and returns that callback's Boolean.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File

@Suppress("FunctionName")
internal class PhotoCaptureAppend(
    private val destination: File,
    private val appendPhoto: State<(String, Long, PhotoItem) -> Boolean>,
    private val pendingPhotoOwner: MutableState<String>,
    private val pendingPhotoGeneration: MutableState<Long>,
    private val pendingCategory: MutableState<String>,
) : () -> Boolean {
    /**
     * The states are read when invoked, not when the object is built, so the latest values are
     * used.
     */
    override fun invoke(): Boolean = appendPhoto.value(
        pendingPhotoOwner.value,
        pendingPhotoGeneration.value,
        PhotoItem(
            pendingCategory.value,
            destination.absolutePath,
            currentDateTime(),
        ),
    )
}
