/*
 * Creates a new Compose MutableLongState holding -1 on each call, as a no-argument initializer.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf

@Suppress("FunctionName")
internal object EcgPickerGenerationInit : () -> MutableLongState {
    override fun invoke() = mutableLongStateOf(-1L)
}
