/*
 * The app's buttons. GradButton is the main action, filled with the gradient; GhostButton is the
 * quiet one, a thin border in its colour. Both show a small spinner in place of the icon while
 * loading and take no taps then, so a request is not sent twice. IconBtn and RefreshBtn are round
 * icon buttons for headers; RefreshBtn spins while busy and shows a check once done.
 */
package com.garsatro.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Общая начинка кнопок: крутилка или значок, затем надпись в одну строку
@Composable
private fun ButtonRow(text: String, modifier: Modifier, icon: ImageVector?, loading: Boolean, color: Color) {
    Row(
        modifier.padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color, 2.dp)
        else if (icon != null) Icon2(icon, color, 18.dp)
        Text(text, Modifier.fit(), maxLines = 1, style = body(15, FontWeight.ExtraBold, color))
    }
}

@Composable
fun GradButton(
    text: String,
    modifier: Modifier = Modifier,
    height: Dp = 48.dp,
    icon: ImageVector? = null,
    loading: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    ButtonRow(
        text,
        modifier.height(height).alpha(if (enabled) 1f else 0.45f).clip(RoundedCornerShape(16.dp))
            .background(C.grad).clickable(enabled && !loading, onClick = onClick),
        icon, loading, C.onGrad,
    )
}

@Composable
fun GhostButton(
    text: String,
    modifier: Modifier = Modifier,
    height: Dp = 48.dp,
    color: Color = C.text,
    icon: ImageVector? = null,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    ButtonRow(
        text,
        modifier.height(height).clip(shape).background(color.copy(alpha = 0.06f))
            .border(1.dp, color.copy(alpha = 0.35f), shape).clickable(!loading, onClick = onClick),
        icon, loading, color,
    )
}

/** Круглая кнопка со значком; desc читает TalkBack. */
@Composable
fun IconBtn(icon: ImageVector, desc: String, tint: Color = C.text2, onClick: () -> Unit) {
    Box(
        Modifier.size(42.dp).glass(21.dp).clickable(onClick = onClick).semantics { contentDescription = desc },
        contentAlignment = Alignment.Center,
    ) { Icon2(icon, tint, 20.dp) }
}

/** Обновить: крутится, пока busy, и показывает галочку, пока done. */
@Composable
fun RefreshBtn(busy: Boolean, done: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(42.dp).glass(21.dp)
            .clickable(!busy, onClick = onClick).semantics { contentDescription = "Обновить" },
        contentAlignment = Alignment.Center,
    ) {
        when {
            busy -> CircularProgressIndicator(Modifier.size(18.dp), C.cyan, 2.dp)
            done -> Icon2(Ic.check, C.ok, 20.dp)
            else -> Icon2(Ic.refresh, C.text2, 20.dp)
        }
    }
}
