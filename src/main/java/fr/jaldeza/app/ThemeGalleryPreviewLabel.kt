/*
 * Renders a gallery item's preview button label, using the "active" wording while that item is the
 * one being previewed.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ThemeGalleryPreviewLabel(private val previewing: Boolean) {
    @Composable
    fun RowScope.Content() {
        Text(if (previewing) "APERÇU ACTIF" else "APERÇU")
    }
}
