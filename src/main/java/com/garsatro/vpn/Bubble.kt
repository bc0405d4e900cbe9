/*
 * One chat message as a bubble: the user's own messages sit on the right in cyan, the other side's
 * on the left in grey with their label (support, assistant). A message with files gets a note about
 * the attachment, and a time when the caller knows it.
 */
package com.garsatro.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun Bubble(text: String, mine: Boolean, label: String? = null, time: String = "", media: Boolean = false) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        // угол со стороны говорящего острее
        val shape = if (mine) RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp) else RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp)
        Column(
            Modifier.widthIn(max = 300.dp).clip(shape)
                .background(if (mine) C.cyan.copy(alpha = 0.14f) else C.surface2)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (label != null) Text(label, style = body(11, FontWeight.ExtraBold, C.cyan))
            if (text.isNotEmpty()) Text(text, style = body(14, FontWeight.Medium))
            if (media) Text("Вложение", style = body(12, FontWeight.Bold, C.text2))
            if (time.isNotEmpty()) Text(time, Modifier.align(Alignment.End), style = body(11, FontWeight.Medium, C.muted))
        }
    }
}
