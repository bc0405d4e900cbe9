/*
 * Shown when the phone runs on a subscription key and not on an account subscription: it says so
 * and leads to KEY on a tap, or removes the key from the phone on request (model.removeKey).
 */
package com.garsatro.vpn

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip

@Composable
fun KeyCard(model: AppModel) {
    Row(
        Modifier.fillMaxWidth().glass(20.dp).clickable { model.go(Screen.KEY) }.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon2(Ic.key, C.cyan, 22.dp)
        Column(Modifier.weight(1f)) {
            Text("Работает по ключу", style = body(15, FontWeight.ExtraBold))
            Text("Серверы загружены по ключу подписки", style = body(12, FontWeight.Medium, C.muted))
        }
        Text("Удалить", Modifier.clip(RoundedCornerShape(10.dp)).clickable { model.removeKey() }.padding(8.dp),
            style = body(13, FontWeight.ExtraBold, C.danger))
    }
}
