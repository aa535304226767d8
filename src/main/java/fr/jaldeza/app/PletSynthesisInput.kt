/*
 * Holds text and status as Compose state, so composables reading either recompose when it changes.
 */
package fr.jaldeza.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class PletSynthesisInput {
    var text by mutableStateOf("")
    var status by mutableStateOf("")
}
