package fr.jaldeza.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

private fun DrawScope.drawStroke(points: List<Pair<Float, Float>>) {
    val scaled = points.map { (x, y) -> Offset(x * size.width, y * size.height) }
    // A tap leaves one point: it is drawn as a dot rather than lost.
    scaled.zipWithNext().ifEmpty { scaled.map { it to it } }.forEach { (a, b) ->
        drawLine(Color.Black, a, b, strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
    }
}

/**
 * "signature": the signature drawn on the pad is saved with the bilan at the end of each stroke, so
 * the PDF carries exactly what the pad shows.
 */
@Composable
fun SignatureScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onExportClick: () -> Unit,
) {
    val signature = bilanSignature(bilan)
    val drawing = remember { mutableStateListOf<Pair<Float, Float>>() }
    FormScreen(
        "SIGNATURE",
        signature?.let { "Signé le ${it.signedAt}" } ?: "Signer dans le cadre ci-dessous.",
        onBack,
        onBack,
        "RETOUR À LA SYNTHÈSE"
    ) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(220.dp)
                .border(1.dp, uiMuted)
                .pointerInput(bilan) {
                    fun onPad(p: Offset) = (p.x / size.width).coerceIn(0f, 1f) to (p.y / size.height).coerceIn(0f, 1f)
                    detectDragGestures(
                        onDragStart = { drawing.clear(); drawing.add(onPad(it)) },
                        onDrag = { change, _ -> drawing.add(onPad(change.position)) },
                        onDragEnd = {
                            onBilanChange(bilan.withSignature(signature?.strokes.orEmpty() + listOf(drawing.toList())))
                            drawing.clear()
                        },
                        onDragCancel = { drawing.clear() },
                    )
                }
        ) {
            drawRect(Color.White)
            signature?.strokes?.forEach { drawStroke(it) }
            drawStroke(drawing)
        }
        OutlinedButton(onClick = { onBilanChange(bilan.withSignature(emptyList())) }, modifier = Modifier.fillMaxWidth()) {
            Text("EFFACER LA SIGNATURE")
        }
        Button(onClick = onExportClick, modifier = Modifier.fillMaxWidth()) { Text("EXPORT ET ENVOI") }
    }
}
