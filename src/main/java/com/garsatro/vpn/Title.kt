/*
 * Text pieces shared by the screens. Title is a heading kept on one line by shrinking it, GradText
 * paints its letters with the brand gradient, SectionLabel names a group of cards, and Logo is the
 * app mark: a gradient tile with the shield.
 */
package com.garsatro.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Title(text: String, style: TextStyle) =
    Text(text, Modifier.fit(), maxLines = 1, overflow = TextOverflow.Ellipsis, style = style)

@Composable
fun GradText(text: String, style: TextStyle) = Text(text, style = style.copy(brush = C.grad))

@Composable
fun SectionLabel(text: String) = Text(
    text.uppercase(),
    Modifier.padding(start = 4.dp, top = 6.dp),
    style = body(12, FontWeight.ExtraBold, C.muted).copy(letterSpacing = 1.sp),
)

@Composable
fun Logo(size: Dp) {
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(C.grad),
        contentAlignment = Alignment.Center,
    ) { Icon2(Ic.shield, C.onGrad, size * 0.55f) }
}
