/*
 * The servers tab. ServersScreen keeps the two screen-wide choices (sort by speed and the filter
 * between regular and whitelist servers), splits the list into the two groups and hands them to
 * ServersScreenBoxContent, which draws the list. The cards the list is made of live here too:
 * ServerRow for one server (a tap picks it through ServerPickAction), AutoCard for auto-select,
 * GroupTitle over each group, and OnTop, which scrolls the list back to the top when the tab is
 * tapped again (AppModel.tops).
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Экран «Серверы»: список подписки, отклик, сортировка и фильтр
@Composable
fun ServersScreen(model: AppModel) {
    val fast = rememberSaveable { mutableStateOf(false) }
    // 0 все, 1 обычные, 2 белые списки (порядок подписей в FilterRow)
    val filter = rememberSaveable { mutableIntStateOf(0) }
    val live by VpnStatus.serverName.collectAsState()
    // по скорости: ответившие сверху, от быстрых к медленным; без ответа — в конце
    val list = if (fast.value) model.servers.sortedBy { s -> model.pings[s.id]?.takeIf { it > 0 } ?: Long.MAX_VALUE }
        else model.servers.toList()
    val (white, normal) = list.partition { it.whitelist }
    Background {
        ServersScreenBoxContent(model, fast, white, normal, live.orEmpty(), white.isNotEmpty() && normal.isNotEmpty(), filter)
            .run { Content() }
    }
}

// Один сервер: флаг, название, пояснение и отклик; выбранный подсвечен
@Composable
fun ServerRow(
    model: AppModel,
    server: Server,
    liveName: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = ServerPickAction(server, model) {},
) {
    val cc = serverCc(server.name, model.statusOf(server)?.cc)
    val label = serverLabel(server.name, cc)
    val picked = model.selected == server.id
    val live = server.name == liveName
    // на Wi-Fi серверы белых списков закрыты
    val closed = model.wifi && server.whitelist
    val ping = model.pings[server.id]
    Row(
        modifier.fillMaxWidth()
            .then(if (picked) Modifier.gradCard(16.dp) else Modifier.glass(16.dp))
            .clickable(onClickLabel = "Выбрать сервер", onClick = onClick)
            .alpha(if (closed) 0.5f else 1f)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FlagBadge(server.name, cc)
        Column(Modifier.weight(1f)) {
            Text(label.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = body(15, FontWeight.Bold))
            Text(
                if (live) "Подключено" else label.desc.ifEmpty { server.proto },
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = body(12, FontWeight.Medium, if (live) C.ok else C.muted),
            )
        }
        if (label.infinite) Text("∞", style = body(16, FontWeight.ExtraBold, C.cyan))
        // -1 и 0 — сервер не ответил
        Text(
            when { ping == null -> if (model.pinging) "…" else ""; ping <= 0 -> "нет ответа"; else -> "$ping мс" },
            style = body(13, FontWeight.ExtraBold, when { ping == null -> C.muted; ping <= 0 -> C.danger; ping < 300 -> C.ok; else -> C.warn }),
        )
    }
}

// Авто-выбор: самый быстрый из отвечающих серверов
@Composable
fun AutoCard(model: AppModel, liveName: String, onClick: () -> Unit = { pick(model, {}, "") }) {
    val on = model.selected.isEmpty()
    Row(
        Modifier.fillMaxWidth()
            .then(if (on) Modifier.gradCard(16.dp) else Modifier.glass(16.dp))
            .clickable(onClickLabel = "Включить авто-выбор", onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(C.grad), Alignment.Center) {
            Icon2(Ic.bolt, C.onGrad, 22.dp)
        }
        Column(Modifier.weight(1f)) {
            Text("Авто-выбор", style = body(15, FontWeight.Bold))
            Text(
                if (on && liveName.isNotEmpty()) "Сейчас: ${serverTitle(liveName)}" else "Самый быстрый сервер",
                maxLines = 1, overflow = TextOverflow.Ellipsis, style = body(12, FontWeight.Medium, C.muted),
            )
        }
        if (on) Icon2(Ic.check, C.cyan, 20.dp)
    }
}

// Заголовок группы серверов: значок, название с числом и пояснение
@Composable
fun GroupTitle(icon: ImageVector, color: Color, title: String, count: Int, text: String) {
    Row(
        Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = 0.12f)), Alignment.Center) {
            Icon2(icon, color, 16.dp)
        }
        Column(Modifier.weight(1f)) {
            Text("$title · $count", style = body(15, FontWeight.ExtraBold))
            Text(text, style = body(12, FontWeight.Medium, C.muted))
        }
    }
}

// Повторное нажатие на вкладку (m.tops) возвращает список или экран в начало (topScroll)
@Composable
fun OnTop(m: AppModel, toTop: suspend () -> Unit) {
    // tops на момент последней прокрутки; сохраняется вместе с экраном
    val seen = rememberSaveable { mutableIntStateOf(m.tops) }
    LaunchedEffect(m.tops) {
        if (m.tops != seen.intValue) {
            seen.intValue = m.tops
            toTop()
        }
    }
}
