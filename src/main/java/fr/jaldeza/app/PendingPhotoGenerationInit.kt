/*
 * Creates a new boxed Compose MutableState<Long> holding -1 on each call, as a no-argument
 * initializer.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

@Suppress("FunctionName")
internal object PendingPhotoGenerationInit : () -> MutableState<Long> {
    override fun invoke() = mutableStateOf(-1L)
}
