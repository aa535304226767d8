/*
 * Renders the plain label "HORODATER MAINTENANT" in the default weight and color, called through
 * invoke.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object TimestampNowButtonText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("HORODATER MAINTENANT")
    }
}
