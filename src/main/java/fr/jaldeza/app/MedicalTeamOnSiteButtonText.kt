/*
 * Shows the plain label "ÉQUIPE MÉDICALE SUR PLACE" as Material 3 Text in the default weight and
 * color.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object MedicalTeamOnSiteButtonText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("ÉQUIPE MÉDICALE SUR PLACE")
    }
}
