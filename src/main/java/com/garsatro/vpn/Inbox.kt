/*
 * Draws one inbox message as a row and holds two suspend helpers. Messages whose id is in fresh
 * get the gradCard style instead of glass. One helper shifts an Animatable by a delta without
 * dropping below zero. The other loops forever, calling Traffic.flush and then Traffic.week every
 * five seconds.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import kotlinx.coroutines.delay
import java.time.LocalDate

@Composable
private fun InboxItemContent(m: Msg, fresh: Set<String>, m0: AppModel) {
    // Tapping is enabled only when the message has an open target or a URL, and the same flag
    // decides whether the trailing chevron shows, so the two always match.
    val tappable = m.open.isNotEmpty() || m.url.isNotEmpty()
    Row(
        Modifier.fillMaxWidth()
            .then(if (m.id in fresh) Modifier.gradCard(r = 20.dp) else Modifier.glass(r = 20.dp))
            .clickable(enabled = tappable) { m0.openMsg(m) }
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Non-local messages always get the bell icon. Local ones pick an icon by their open
        // target: "renew" and "buy" share one, and any other value, including empty, falls back to
        // Ic.info.
        Icon2(
            if (!m.local) Ic.bell else when (m.open) {
                "ticket" -> Ic.chat
                "cabinet" -> Ic.wallet
                "renew", "buy" -> Ic.calendar
                else -> Ic.info
            }, C.cyan, 20.dp
        )
        // weight(1f) gives the text column whatever width is left after the leading icon and the
        // optional chevron.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(m.title, style = body(15, FontWeight.ExtraBold))
            Text(m.text, style = body(13, FontWeight.Medium, C.text2))
            Text(agoText(m.at), style = body(11, FontWeight.Bold, C.muted))
        }
        if (tappable) Icon2(Ic.chevron, C.muted, 16.dp, Modifier.align(Alignment.CenterVertically))
    }
}

/**
 * Snaps without animating. A negative d is clamped at zero, so value 0.3 with d = -0.5 gives 0.
 */
private suspend fun Animatable<Float, AnimationVector1D>.snapAnimatable(d: Float) {
    snapTo((value + d).coerceAtLeast(0f))
}

/**
 * This never returns by itself and ends only when the calling coroutine is cancelled, at delay.
 * Flush runs before each read so the state follows it.
 */
private suspend fun pollWeekTraffic(ctx: Context, s: MutableState<List<Pair<LocalDate, Long>>>) {
    while (true) { Traffic.flush(ctx); s.value = Traffic.week(ctx); delay(5_000) }
}
