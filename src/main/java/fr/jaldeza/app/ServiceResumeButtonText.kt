/*
 * Renders the plain resume label "▶ REPRISE DU SERVICE", prefixed with a play symbol, in the
 * default style.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ServiceResumeButtonText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("▶ REPRISE DU SERVICE")
    }
}
