/*
 * Renders the pause-start label, prefixed with a pause symbol, in the default weight and color.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PauseStartButtonText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("⏸ DÉBUT DE PAUSE")
    }
}
