package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/**
 * Opens the vehicle check of the active service. The string is the router's key for that screen.
 */
internal class OpenVehicleControlScreen(private val currentScreen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = "controle_vehicule"
    }
}
