/*
 * Builds the main VPN screen from two sources: connection state, live server name and the last
 * toggle error come from VpnStatus flows, and everything else comes from AppModel fields.
 * VpnScreen wraps the content in Pull, whose refresh action is m.refreshVpn(user = false). Inside
 * it draws VpnBoxContent (header, status pills, banner, the hero button, the cards), which stacks
 * the guest buttons, the server card and the update row of this file. Turning the tunnel on goes
 * through the connect callback the caller passes in. ServerCard keeps its own picking flag, which
 * decides whether ServerSheet is shown.
 */
package com.garsatro.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState

// Главный экран: статус подключения, выбранный сервер, кнопка вкл/выкл
@Composable
fun VpnScreen(m: AppModel, connect: () -> Unit) {
    val context = LocalContext.current
    // состояние подключения берём из VpnStatus
    val live = VpnStatus.state.collectAsState()
    val liveServer = VpnStatus.serverName.collectAsState()
    val toggleErr = VpnStatus.error.collectAsState()
    // Only ON counts as connected and only CONNECTING counts as busy; every other state leaves
    // both false.
    val connected = live.value == VpnState.ON
    val busy = live.value == VpnState.CONNECTING
    // лимит устройств или отвязка блокируют подключение, пока VPN выключен
    val blocked = (m.deviceLimit != null || m.detached) && live.value == VpnState.OFF

    Background {
        Pull({ m.refreshVpn(user = false) }) {
            // VpnBoxContent рисует весь экран и берёт высоту из BoxWithConstraints
            BoxWithConstraints(Modifier.fillMaxSize().statusBarsPadding()) {
                VpnBoxContent(m, blocked, connected, busy, live, context, connect, toggleErr, liveServer).run { invoke() }
            }
        }
    }
}

// Кнопки для гостя: вход в аккаунт или ввод ключа подписки
@Composable
fun GuestButtons(m: AppModel) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        GradButton("Войти в аккаунт", Modifier.fillMaxWidth(), 50.dp, Ic.user) { m.login() }
        GhostButton(
            "У меня есть ключ подписки",
            Modifier.fillMaxWidth(),
            48.dp,
            C.text2,
            icon = Ic.key,
            onClick = { m.go(Screen.KEY) },
        )
    }
}

// Выбранный сервер; нажатие открывает выбор сервера
@Composable
fun ServerCard(m: AppModel, liveServer: String?) {
    // picking lives only in this composition, and ServerSheet receives a lambda that clears it to
    // close itself.
    var picking by remember { mutableStateOf(false) }
    if (picking) ServerSheet(m, { picking = false })
    val selected = m.servers.find { it.id == m.selected }
    // The Wi-Fi warning applies only when the device is on Wi-Fi and the selected server is marked
    // whitelist.
    val wifiLocked = m.wifi && selected?.whitelist == true
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().glass(20.dp, C.line2, Color(0xB811182A))
            .clickable(onClickLabel = "Выбрать сервер") {
                // With an empty server list the tap navigates to the SERVERS screen instead of
                // opening an empty sheet.
                if (m.servers.isEmpty()) m.home(Screen.SERVERS) else picking = true
            }
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // без активного сервера показываем выбранный
        val liveName = liveServer ?: selected?.name
        // The lookup is by name, so a live server missing from m.servers gives null here and
        // serverCc gets a null status country code.
        val liveReal = m.servers.find { it.name == liveName }
        val liveCc = liveName?.let { name -> serverCc(name, liveReal?.let { m.statusOf(it) }?.cc) }
        if (liveName == null) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(C.grad),
                contentAlignment = Alignment.Center,
            ) {
                Icon2(Ic.bolt, C.onGrad, 22.dp)
            }
        } else {
            FlagBadge(liveName, liveCc)
        }
        Column(Modifier.weight(1F)) {
            Text(
                liveName?.let { serverLabel(it, liveCc).title } ?: "Авто-выбор",
                style = body(15, FontWeight.Bold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fit(0.8F),
            )
            val warnTint = wifiLocked || (liveName != null && isWhitelist(liveName))
            Text(
                when {
                    liveName == null -> "Самый быстрый сервер"
                    wifiLocked && liveServer != null -> "На Wi-Fi вместо LTE-сервера"
                    wifiLocked -> "На Wi-Fi включится обычный"
                    // подключение идёт не через выбранный сервер
                    liveServer != null && selected != null && liveServer != selected.name ->
                        "Вместо «${serverTitle(selected.name)}»: он не отвечал"
                    isWhitelist(liveName) -> "LTE, для мобильного интернета"
                    // This branch is reached only when nothing is selected, so liveName came from
                    // liveServer and is not null.
                    selected == null -> "Авто-выбор"
                    else -> serverLabel(liveName, liveCc).desc.ifEmpty { liveReal?.proto.orEmpty() }
                },
                style = body(12, FontWeight.Medium, if (warnTint) C.warn else C.muted),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text("Сменить", style = body(13, FontWeight.ExtraBold, C.cyan))
    }
}

// Строка о доступной новой версии; нажатие показывает окно обновления
@Composable
fun UpdateRow(m: AppModel) {
    // When there is no update offer the function returns before emitting anything, so the row
    // takes no space in the column.
    val offer = m.update ?: return
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().gradCard(16.dp)
            .clickable { m.updateShown = true }
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Icon2(Ic.refresh, C.cyan, 18.dp)
        Text("Доступна версия ${offer.name}", style = body(14, FontWeight.Bold), modifier = Modifier.weight(1F))
        Text("Обновить", style = body(13, FontWeight.ExtraBold, C.cyan))
    }
}
