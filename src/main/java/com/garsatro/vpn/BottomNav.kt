/*
 * The app shell's backdrop and tab bar. AppBackground paints the dark background with a soft cyan
 * glow (behind the power button on the VPN screen, near the top elsewhere). BottomNav shows the
 * four tab screens (TABS); a tap goes through model.tab, so tapping the open tab scrolls it to the
 * top. The shell measures the bar and hands its height to the screens as LocalContentPadding.
 */
package com.garsatro.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Высота нижнего меню: экраны оставляют под ним место. */
val LocalContentPadding = compositionLocalOf<Dp> { 0.dp }

@Composable
fun AppBackground(screen: Screen) {
    // Свечение по высоте: на экране VPN — за кнопкой, на остальных — сверху
    val y = if (screen == Screen.VPN) 0.45f else 0.1f
    Box(
        Modifier.fillMaxSize().background(WindowColors.BG).drawBehind {
            val center = Offset(size.width / 2, size.height * y)
            drawCircle(Brush.radialGradient(listOf(C.cyan.copy(alpha = 0.12f), Color.Transparent), center, size.width), size.width, center)
        },
    )
}

@Composable
fun BottomNav(model: AppModel, modifier: Modifier) {
    Row(
        modifier.fillMaxWidth().background(C.bg2.copy(alpha = 0.96f)).navigationBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for (s in TABS) {
            val on = model.screen == s
            val color = if (on) C.cyan else C.muted
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).clickable { model.tab(s) }
                    .semantics { selected = on }.padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Icon2(when (s) { Screen.VPN -> Ic.power; Screen.SERVERS -> Ic.globe; Screen.CABINET -> Ic.user; else -> Ic.chat }, color, 22.dp)
                Text(
                    when (s) { Screen.VPN -> "VPN"; Screen.SERVERS -> "Серверы"; Screen.CABINET -> "Кабинет"; else -> "Поддержка" },
                    style = body(11, FontWeight.ExtraBold, color),
                )
            }
        }
    }
}
