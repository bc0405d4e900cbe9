/*
 * Server status from the status document (model.statusOf per loaded server): a pill with how many
 * work, and a line for each one offline or under maintenance. Nothing is drawn before the status
 * has loaded.
 */
package com.garsatro.vpn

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

@Composable
fun ServersStatusCard(model: AppModel, sub: Sub) {
    val list = model.servers.mapNotNull { s -> model.statusOf(s)?.let { s to it } }
    if (list.isEmpty()) return
    val down = list.filter { (_, st) -> !st.online || st.maintenance }
    Column(Modifier.fillMaxWidth().glass(20.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Серверы", Modifier.weight(1f), style = body(15, FontWeight.ExtraBold))
            if (down.isEmpty()) Pill("Все работают", C.ok)
            else Pill("${list.size - down.size} из ${list.size} работают", C.warn)
        }
        for ((s, st) in down)
            Text(serverTitle(s.name) + if (st.maintenance) ": на обслуживании" else ": не отвечает",
                style = body(12, FontWeight.Medium, C.muted))
    }
}
