/*
 * Button content that reads "APERÇU ACTIF" when previewing is true, else "APERÇU"; the flag is a
 * fixed Boolean, so each value needs a new instance.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PreviewThemeLabel(
    private val previewing: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(if (previewing) "APERÇU ACTIF" else "APERÇU")
    }
}
