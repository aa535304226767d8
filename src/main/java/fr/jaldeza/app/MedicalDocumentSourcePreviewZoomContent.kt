/*
 * Shows the source bitmap in a zoomable view below a Fermer button, which sets zoomOpen to false.
 * Gestures go to the supplied TransformableState, and the image is drawn with the scale and offset
 * held in the shared states.
 */
package fr.jaldeza.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.TransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale

@Composable
private fun MedicalDocumentSourcePreviewZoomContent(
    zoomOpen: MutableState<Boolean>,
    source: Bitmap,
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
    transform: TransformableState
) {
    Column {
        TextButton(onClick = { zoomOpen.value = false }) {
            Text("Fermer")
        }
        Image(
            bitmap = source.asImageBitmap(),
            contentDescription = "Document original agrandi",
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .graphicsLayer {
                    // These states are read inside the layer block, so their changes redraw the
                    // layer without recomposing the Image. With a scale of 2, the fitted image
                    // doubles around the layer's centre.
                    scaleX = scale.value
                    scaleY = scale.value
                    translationX = offset.value.x
                    translationY = offset.value.y
                }
                .transformable(transform),
            contentScale = ContentScale.Fit
        )
    }
}
