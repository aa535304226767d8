/*
 * Writes each string it receives into the ecgTest state, replacing the earlier value.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class EcgTestChange(
    private val ecgTest: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        ecgTest.value = value
    }
}
