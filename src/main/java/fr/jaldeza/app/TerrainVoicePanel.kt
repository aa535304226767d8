package fr.jaldeza.app

import androidx.compose.runtime.Composable

/**
 * Terrain voice panel. It currently renders nothing.
 */
@Composable
fun TerrainVoicePanel(bilan: BilanData, onChange: (BilanData) -> Unit) {
}
