/*
 * Builds the header block of the servers screen from the shared AppModel: a title with a live
 * count of responding servers, a speed-sort toggle, subscription and ping buttons, then one status
 * card and optional hints. Button taps call model actions, and the only state written here is the
 * caller-owned fast flag.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ServersScreenItemContent(
    model: AppModel,
    white: List<Server>,
    normal: List<Server>,
    liveName: String,
    fast: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Title("Серверы", display(24))
                // A server counts only when its ping entry exists and is positive; a missing id
                // falls back to 0, so pings {a:40, b:0} with servers a, b, c gives "1 из 3".
                val responding = model.servers.count { (model.pings[it.id] ?: 0L) > 0L }
                // An empty list takes priority over an ongoing ping.
                Text(
                    if (model.servers.isEmpty()) "Список пуст"
                    else if (model.pinging) "Измеряем отклик…"
                    else "$responding из ${model.servers.size} отвечают",
                    modifier = Modifier.fit(), maxLines = 1, style = body(13, FontWeight.Medium, C.muted)
                )
            }
            // The sort chip is hidden when there are zero or one servers.
            if (model.servers.size > 1) {
                Spacer(Modifier.width(10.dp))
                FilterChip("По скорости", fast.value, onClick = { fast.value = !fast.value })
            }
        }

        SubSwitch(model)

        // Both buttons are hidden when the model starts on the login screen.
        if (model.start != Screen.LOGIN) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            GhostButton("Обновить подписку", Modifier.weight(1.7f), 46.dp, onClick = { model.updateSubscription() }, icon = Ic.refresh, loading = model.loading)
            GhostButton("Отклик", Modifier.weight(1.0f), 46.dp, color = C.cyan, onClick = { model.pingAll() }, icon = Ic.bolt, loading = model.pinging)
        }
        // Device limit card, otherwise the last error
        if (model.deviceLimit != null || model.detached) DeviceLimitCard(model) else ErrorBox(model.error)

        // The hint shows only on Wi-Fi when every server passed in is a white-list one, meaning
        // white is non-empty and normal is empty.
        if (model.wifi && white.isNotEmpty() && normal.isEmpty()) InfoBox("Серверы для белых списков работают только на мобильном интернете. Выключите Wi-Fi или выберите обычный сервер.")

        // Auto-connect card
        if (model.usable.isNotEmpty()) AutoCard(model, liveName)
    }
}
