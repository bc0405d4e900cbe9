/*
 * The pulse behind the VPN button while it is on or connecting: three thin rings grow from the
 * button's edge and fade out, one after another, in an endless loop.
 */
package com.garsatro.vpn

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun Rings() {
    val t = rememberInfiniteTransition(label = "rings")
    val p by t.animateFloat(0f, 1f, infiniteRepeatable(tween(2400, easing = LinearEasing)), label = "pulse")
    Canvas(Modifier.fillMaxSize()) {
        // кольца сдвинуты на треть цикла друг от друга
        repeat(3) { i ->
            val f = (p + i / 3f) % 1f
            drawCircle(C.cyan.copy(alpha = 0.35f * (1f - f)), size.minDimension / 2 * (0.7f + 0.3f * f), style = Stroke(2.dp.toPx()))
        }
    }
}
