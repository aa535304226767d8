/*
 * Creates a new Compose MutableState holding an empty string on each call, as a no-argument
 * initializer.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

@Suppress("FunctionName")
internal object EcgPickerOwnerInit : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("")
}
