/*
 * Builds the items of the fullscreen photo preview's menu from state owned by the caller. Each
 * item first collapses the menu through menuExpanded and then acts: it rotates the photo, shares
 * the ECG, resets zoom and pan, or dismisses the preview.
 */
package fr.jaldeza.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

@Composable
internal fun ColumnScope.PhotoFullscreenPreviewDropdownContent(
    onRotate: ((Int) -> Unit)?,
    menuExpanded: MutableState<Boolean>,
    bitmap: Bitmap?,
    photo: PhotoItem,
    zoom: MutableFloatState,
    translation: MutableState<Offset>,
    onDismiss: () -> Unit,
    shareInProgress: MutableState<Boolean>,
    context: Context
) {
    // The rotation items appear only when a rotation callback is supplied. Left passes -90 and
    // right passes 90.
    if (onRotate != null) {
        DropdownMenuItem(
            text = { Text("Pivoter à gauche") },
            onClick = {
                menuExpanded.value = false
                onRotate(-90)
            }
        )
        DropdownMenuItem(
            text = { Text("Pivoter à droite") },
            onClick = {
                menuExpanded.value = false
                onRotate(90)
            }
        )
    }
    // Sharing needs a loaded bitmap and a category starting with ECG in any letter case, so "ecg"
    // also matches. While shareInProgress is true, the item is disabled and shows a preparing
    // label, which blocks repeated taps.
    if (bitmap != null && photo.category.startsWith("ECG", true)) {
        DropdownMenuItem(
            text = {
                Text(if (shareInProgress.value) "Préparation de l'ECG…" else "Partager / imprimer l'ECG")
            },
            onClick = {
                menuExpanded.value = false
                shareCurrentEcg(context, bitmap, photo, shareInProgress)
            },
            enabled = !shareInProgress.value
        )
    }
    // Zoom 1.0 with a zero offset is the fitted view that the double tap also returns to.
    DropdownMenuItem(
        text = { Text("Réinitialiser le zoom") },
        onClick = {
            zoom.floatValue = 1.0f
            translation.value = Offset.Zero
            menuExpanded.value = false
        }
    )
    DropdownMenuItem(
        text = { Text("Fermer") },
        onClick = {
            menuExpanded.value = false
            onDismiss()
        }
    )
}
