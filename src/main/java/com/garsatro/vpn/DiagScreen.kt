/*
 * "Не работает VPN?": the checks run one after another when the screen opens and again on ↻, each
 * drawn from its Check as a row (a spinner while it runs, then ok, a warning or a fault, with a
 * button that mends that one thing). Below them the one-tap repair, AppModel.repair: it refreshes
 * the servers, finds one that answers, connects through the connect callback (which asks for VPN
 * consent when needed) and tests the tunnel, showing its progress and outcome in repairText. A
 * failed repair offers to write to support with the results filled in (AppModel.supportDraft).
 */
package com.garsatro.vpn

import android.net.VpnService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun DiagScreen(m: AppModel, connect: () -> Unit) {
    val ctx = LocalContext.current
    // каждый запуск — новые строки проверок
    var run by remember { mutableIntStateOf(0) }
    val checks = remember(run) {
        listOf("Интернет на телефоне", "Разрешение на VPN", "Подписка и серверы", "Отклик сервера", "VPN-туннель").map(::Check)
    }
    LaunchedEffect(run) {
        val (net, perm, sub, srv, tun) = checks
        if (Net.online(ctx)) net.done("ok", if (Net.wifi(ctx)) "Wi-Fi" else "Мобильный интернет")
        else net.done("bad", "Нет сети. Включите Wi-Fi или мобильный интернет.")
        // VpnService.prepare даёт окно согласия, пока разрешения нет
        if (runCatching { VpnService.prepare(ctx) != null }.getOrDefault(false))
            perm.done("warn", "Android ещё не разрешил VPN", "Разрешить", connect)
        else perm.done("ok", "Разрешение есть")
        val s = m.sub
        when {
            m.detached -> sub.done("bad", "Телефон отвязан от подписки", "Подключить") { m.attach() }
            m.deviceLimit != null -> sub.done("bad", "Все места в подписке заняты", "Освободить") { m.openDevices() }
            s != null && s.expired -> sub.done("bad", "Подписка закончилась", "Продлить") { m.go(if (s.isTrial) Screen.BUY else Screen.RENEW) }
            m.servers.isEmpty() -> sub.done("bad", m.error ?: "Серверов нет", "Обновить") { m.updateSubscription() }
            else -> sub.done("ok", "Серверов: ${m.servers.size}")
        }
        val usable = m.usable
        if (usable.isEmpty()) srv.done(if (m.servers.isEmpty()) "bad" else "warn", if (m.servers.isEmpty()) "Нечего проверять" else Net.ONLY_MOBILE)
        else {
            // выбранный сервер, а при авто-выборе — самый быстрый
            val one = usable.find { it.id == m.selected } ?: Xray.fastest(ctx, usable)
            val ms = one?.let { Xray.ping(ctx, it) } ?: -1L
            if (one != null && ms > 0) srv.done("ok", "${serverTitle(one.name)}: $ms мс")
            else srv.done("bad", "Сервер не ответил", "Сменить") { m.home(Screen.SERVERS) }
        }
        if (VpnStatus.state.value == VpnState.ON) {
            val ms = XrayVpnService.probe()
            if (ms > 0) tun.done("ok", "Сайты открываются через VPN, $ms мс")
            else tun.done("bad", "VPN включён, но сайты не открываются", "Починить") { m.repair(connect) }
        } else tun.done("warn", "VPN выключен", "Включить", connect)
    }
    Page(m, "Проверка VPN", action = { RefreshBtn(checks.any { it.state.isEmpty() }, false) { run++ } }) {
        for (c in checks) CheckRow(c)
        GradButton("Починить в одно касание", Modifier.fillMaxWidth(), 52.dp, Ic.bolt, loading = m.repairing) { m.repair(connect) }
        if (m.repairText.isNotEmpty()) Text(
            m.repairText,
            style = body(14, FontWeight.Bold, when (m.repairOk) { true -> C.ok; false -> C.danger; null -> C.text2 }),
        )
        if (m.repairOk == false) GhostButton("Написать в поддержку", Modifier.fillMaxWidth(), 46.dp, C.text2, Ic.chat) {
            m.supportDraft = "Не работает VPN" to (checks.joinToString("\n") { "${it.title}: ${it.text}" } + "\n" + m.repairText)
            m.go(Screen.SUPPORT)
        }
    }
}

// Строка проверки: крутилка, пока идёт, затем итог и кнопка, если есть что исправить
@Composable
private fun CheckRow(c: Check) {
    Row(
        Modifier.fillMaxWidth().glass(18.dp).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (c.state.isEmpty()) CircularProgressIndicator(Modifier.size(20.dp), C.cyan, 2.dp)
        else Icon2(if (c.state == "ok") Ic.check else Ic.alert, when (c.state) { "ok" -> C.ok; "warn" -> C.warn; else -> C.danger }, 20.dp)
        Column(Modifier.weight(1f)) {
            Text(c.title, style = body(14, FontWeight.Bold))
            Text(c.text, style = body(12, FontWeight.Medium, C.text2))
        }
        c.button?.let { b ->
            Text(b, Modifier.clip(RoundedCornerShape(8.dp)).clickable { c.act() }.padding(6.dp), style = body(13, FontWeight.ExtraBold, C.cyan))
        }
    }
}
