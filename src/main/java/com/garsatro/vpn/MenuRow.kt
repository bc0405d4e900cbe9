/*
 * One row of a menu card: an icon tile, a title with an optional grey line under it and a chevron;
 * the whole row is tappable. Rows of a card are divided by a thin line, and last marks the last
 * row of its card, which gets none.
 */
package com.garsatro.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun MenuRow(icon: ImageVector, title: String, subtitle: String? = null, last: Boolean = false, action: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = action).padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(36.dp).clip(RoundedCornerShape(11.dp)).background(C.cyan.copy(alpha = 0.1f)), Alignment.Center) {
            Icon2(icon, C.cyan, 18.dp)
        }
        Column(Modifier.weight(1f)) {
            Text(title, style = body(15, FontWeight.ExtraBold))
            if (subtitle != null) Text(subtitle, style = body(12, FontWeight.Medium, C.muted))
        }
        Icon2(Ic.chevron, C.muted, 16.dp)
    }
    if (!last) Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(1.dp).background(C.line))
}
