package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/** Remet à zéro les messages de correction. */
internal fun correctionResetHandler(correctionMessages: MutableState<List<String>>): () -> Unit {
    // Assigning a new empty list changes the state value, so readers recompose.
    return { correctionMessages.value = emptyList() }
}
