/*
 * Renders the single bold word "TABLETTE" as Material 3 Text, and the object is used like a
 * composable function through invoke.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object TabletButtonText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("TABLETTE", fontWeight = FontWeight.Bold)
    }
}
