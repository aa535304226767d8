package fr.jaldeza.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Decorative trace under the top bar of the two "space" themes. With reduced motion the marker
 * stays still and no infinite transition runs.
 */
@Composable
fun SpaceBridgeVitalRail(reducedMotion: Boolean) {
    val sweep = if (reducedMotion) {
        0.5f
    } else {
        rememberInfiniteTransition(label = "vital-rail").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(durationMillis = 2400, easing = LinearEasing)),
            label = "vital-rail-sweep"
        ).value
    }
    Canvas(Modifier.fillMaxWidth().height(24.dp)) {
        val mid = size.height / 2
        val beat = 120.dp.toPx()
        val trace = Path().apply {
            moveTo(0f, mid)
            var x = 0f
            // One complex per beat width: flat line, small dip, tall spike, return.
            while (x < size.width) {
                lineTo(x + beat * 0.40f, mid)
                lineTo(x + beat * 0.46f, mid + size.height * 0.15f)
                lineTo(x + beat * 0.52f, mid - size.height * 0.42f)
                lineTo(x + beat * 0.58f, mid + size.height * 0.25f)
                lineTo(x + beat * 0.64f, mid)
                x += beat
            }
        }
        drawPath(trace, TraumaCyan.copy(alpha = 0.55f), style = Stroke(width = 2.dp.toPx()))
        drawCircle(Color(0xFFE42845), radius = 3.dp.toPx(), center = Offset(sweep * size.width, mid))
    }
}
