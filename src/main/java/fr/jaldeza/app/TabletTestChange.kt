/*
 * Writes each string it receives into the tabletTest state, replacing what was there.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class TabletTestChange(
    private val tabletTest: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        tabletTest.value = value
    }
}
