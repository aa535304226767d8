/*
 * Creates a new Compose MutableState of nullable String that starts as null on each call, as a
 * no-argument initializer.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

@Suppress("FunctionName")
internal object EcgPickerScopeInit : () -> MutableState<String?> {
    override fun invoke() = mutableStateOf<String?>(null)
}
