package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Declared operator invoke, so callers write CancelButtonText(scope) like a function.
 */
object CancelButtonText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("ANNULER")
    }
}
