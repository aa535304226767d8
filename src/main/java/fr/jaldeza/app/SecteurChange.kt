/*
 * Callable that writes each received string into the shared secteur state.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

class SecteurChange(
    private val secteur: MutableState<String>,
) : Function1<String, Unit> {
    override operator fun invoke(value: String) {
        secteur.value = value
    }
}
