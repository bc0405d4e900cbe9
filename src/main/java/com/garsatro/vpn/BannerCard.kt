/*
 * Announcements from the cabinet. BannerCard is the full card of the cabinet screen (title, text
 * and its button), BannerStrip the one-line strip of the VPN screen. The banner's colour name picks
 * the accent from the palette (blue when unknown); "×" hides the banner, a tap opens its link.
 */
package com.garsatro.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private fun accent(b: Banner) = when (b.color) {
    "green" -> C.ok
    "orange", "yellow" -> C.warn
    "red" -> C.danger
    "purple", "indigo" -> C.indigo
    "cyan" -> C.cyan
    else -> C.blue
}

// «×»: убрать баннер
@Composable
private fun Close(onDismiss: () -> Unit) = Text(
    "×",
    Modifier.clip(CircleShape).clickable(onClick = onDismiss).semantics { contentDescription = "Скрыть" }
        .padding(horizontal = 8.dp),
    style = body(20, FontWeight.Bold, C.muted),
)

@Composable
fun BannerCard(b: Banner, onDismiss: () -> Unit, onOpen: () -> Unit) {
    val color = accent(b)
    Column(
        Modifier.fillMaxWidth().glass(20.dp, color.copy(alpha = 0.45f)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text(b.title, Modifier.weight(1f), style = body(15, FontWeight.ExtraBold))
            Close(onDismiss)
        }
        if (b.text.isNotEmpty()) Text(b.text, style = body(13, FontWeight.Medium, C.text2))
        if (b.button.isNotEmpty() && b.url.isNotEmpty()) GhostButton(b.button, Modifier.fillMaxWidth(), 42.dp, color, onClick = onOpen)
    }
}

@Composable
fun BannerStrip(b: Banner, onDismiss: () -> Unit, onOpen: () -> Unit) {
    val color = accent(b)
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(color.copy(alpha = 0.12f))
            .clickable(b.url.isNotEmpty(), onClick = onOpen).padding(start = 12.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Text(b.title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = body(13, FontWeight.ExtraBold))
        Close(onDismiss)
    }
}
