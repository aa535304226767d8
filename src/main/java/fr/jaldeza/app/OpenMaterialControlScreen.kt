package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/**
 * Opens the material check of the active service. The string is the router's key for that screen.
 */
internal class OpenMaterialControlScreen(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "controle_materiel"
    }
}
