/*
 * The holiday card of the cabinet, shown only in season (December to 14 January): it opens the
 * year summary and switches the snow that falls over the card. The choice goes to the "snow" flag,
 * which AppModel reads back at start. The snow is a handful of Flakes moved each frame and drawn
 * on a canvas behind the card's text; the nearer a flake, the larger and faster it is.
 */
package com.garsatro.vpn

import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.sin
import kotlin.random.Random

@Composable
fun NewYearCard(model: AppModel) {
    if (!Season.active()) return
    val ctx = LocalContext.current
    Box(Modifier.fillMaxWidth().gradCard(20.dp)) {
        if (Season.snow) Snowfall(Modifier.matchParentSize())
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Итоги ${Season.year()} года", style = display(18))
            Text("Сколько дней вы были с нами, сколько трафика прошло и сколько устройств подключено.",
                style = body(13, FontWeight.Medium, C.text2))
            GradButton("Смотреть итоги", Modifier.fillMaxWidth(), icon = Ic.gift) { model.go(Screen.YEAR) }
            SwitchRow("Снег", "Снежинки на этой карточке", Season.snow) {
                Season.snow = it
                Prefs.setFlag(ctx, "snow", it)
            }
        }
    }
}

@Composable
private fun Snowfall(modifier: Modifier) {
    // координаты снежинок — доли ширины и высоты карточки
    val flakes = remember {
        List(36) {
            Flake(Random.nextFloat(), Random.nextFloat(), 0.3f + Random.nextFloat() * 0.7f,
                Random.nextInt(2), Random.nextFloat() * 6.28f, Random.nextFloat() - 0.5f)
        }
    }
    val time = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        var last = 0L
        while (true) withInfiniteAnimationFrameNanos { now ->
            val dt = if (last == 0L) 0f else (now - last) / 1e9f
            last = now
            time.floatValue += dt
            for (f in flakes) {
                f.y += dt * 0.12f * f.near
                f.x += dt * 0.03f * sin(time.floatValue + f.phase)
                // упавшая снежинка начинает сверху в новом месте
                if (f.y > 1f) { f.y = 0f; f.x = Random.nextFloat() }
            }
        }
    }
    Canvas(modifier) {
        val t = time.floatValue
        for (f in flakes) {
            val c = Offset(f.x * size.width, f.y * size.height)
            val r = (1.5f + 2.5f * f.near) * density
            val color = Color.White.copy(alpha = 0.25f + 0.45f * f.near)
            if (f.kind == 0) drawCircle(color, r, c)
            else rotate(t * f.spin * 90f, c) {
                drawLine(color, c.copy(x = c.x - r), c.copy(x = c.x + r), 1.2f * density)
                drawLine(color, c.copy(y = c.y - r), c.copy(y = c.y + r), 1.2f * density)
            }
        }
    }
}
