package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/** Efface les messages de correction puis ouvre l'écran correspondant au message. */
internal fun clearThenNavigate(
    onNavigate: (String) -> Unit,
    message: String,
    correctionMessages: MutableState<List<String>>
): () -> Unit {
    return {
        // Messages are cleared first, so none remain when the new route opens.
        correctionMessages.value = emptyList()
        onNavigate(readinessRoute(message))
    }
}
