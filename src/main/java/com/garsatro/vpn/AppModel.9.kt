/*
 * Runs a one-tap repair that checks preconditions, reloads the server list, tests reachability and
 * brings the tunnel up, retrying once. fix(connect) reads state kept by other parts of AppModel
 * (session, servers, usable, selected, deviceLimit, error), so what loadServers leaves behind
 * decides which early return fires. Progress text is set through setRepairText before each slow
 * step. Every path returns a pair of a success flag and a message for the user.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

// Part 9 of 10 of the class AppModel. This part holds the routine that checks the network, the
// saved subscription and the chosen server, then brings the VPN up and verifies it.
// Members used here that are declared in other parts:
//   val selected: String?
//   var error: String?
//   val detached: Boolean
//   val usable: List<Server>
//   val sub: Sub?
//   suspend fun loadServers(url: String, sid: Long?)
//   val deviceLimit: DeviceLimit?
//   private fun setRepairText(s: String)
//   private fun fix(model: AppModel)
//   private suspend fun up(connect: () -> Unit): Boolean
class AppModel(private val ctx: Context) {
    private val api = Api(ctx)
    private val cab = Cabinet(api)
    private val servers: SnapshotStateList<Server> = mutableStateListOf()
    /**
     * fix copies this counter before loadServers and treats any change afterwards as a logout that
     * happened during the refresh.
     */
    private var session = 0
    // one-tap repair: refresh the servers, keep the current pick if it still responds,
    // otherwise switch to one of the best-ranked servers that respond, then connect
    // and check that traffic passes through the tunnel
    private suspend fun fix(connect: () -> Unit): Pair<Boolean, String> {
        val s0 = session
        if (!Net.online(ctx))
            return false to "На телефоне нет интернета. Включите Wi-Fi или мобильный интернет и попробуйте снова."
        if (detached)
            return false to "Этот телефон отвязан от подписки. Подключите его на экране VPN."
        setRepairText("Обновляем серверы…")
        val subRef = if (api.loggedIn) sub
        else null   // logged out — only the manual link or the saved subscription link
        // When the subscription has no url, the link is fetched through cab. A thrown failure
        // becomes null via runCatching, so the refresh is skipped rather than the repair aborting.
        val urlForRepair = if (subRef != null) subRef.url ?: runCatching { cab.connectionLink(subRef.id) }.getOrNull()
            else Servers.manual(ctx) ?: Servers.subUrl(ctx)
        // Only values starting with "http" trigger loadServers. Null or other links leave the
        // current servers list in place, and the checks below run on it.
        if (urlForRepair != null && urlForRepair.startsWith("http")) loadServers(urlForRepair, subRef?.id)
        if (s0 != session) return false to "Вы вышли из аккаунта"   // logged out while refreshing
        // Any non-null deviceLimit ends the repair here, whatever it holds, before any server is
        // pinged.
        deviceLimit?.let {
            return false to "Все места в подписке заняты. Освободите место для этого телефона."
        }
        // An empty servers list and an empty usable list get different messages. The first may
        // surface an error set earlier.
        if (servers.isEmpty()) return false to (error
            ?: "Серверы не загрузились. Попробуйте ещё раз через минуту.")
        if (usable.isEmpty()) return false to (
            "Серверы для белых списков работают только на мобильном интернете. " +
            "Выключите Wi-Fi или выберите обычный сервер.")
        // error is cleared only after a usable list exists, so the return above can still show it.
        error = null
        setRepairText("Ищем рабочий сервер…")
        val current = usable.find { it.id == selected }
        // with the VPN on, the tunnel itself must pass the probe before the server ping counts
        var currentOk = current != null &&
            (VpnStatus.state.value != VpnState.ON || XrayVpnService.probe() > 0) &&
            Xray.ping(ctx, current) > 0
        // With the VPN off, a selected usable server with a ping of 120 makes currentOk true and
        // skips the ranking.
        if (!currentOk) {
            Xray.forget()
            // Only the three best-ranked usable servers are pinged, and any() stops at the first
            // positive reply.
            val ranked = Xray.ranked(ctx, usable).take(3)
            val good = ranked.any { Xray.ping(ctx, it) > 0 }
            if (!good) return false to (
                "Ни один сервер не ответил. Проверьте, открываются ли сайты без VPN, " +
                "или переключитесь между Wi-Fi и мобильным интернетом.")
            if (!currentOk) { fix(this) }
        }
        setRepairText("Подключаем VPN…")
        // Success needs both up() returning true and a positive tunnel probe.
        if (!up(connect) || XrayVpnService.probe() <= 0)
            // the current server passed the check but the tunnel fails — one more try with auto-select
            if (currentOk && VpnStatus.error.value == null) {
                fix(this); setRepairText("Пробуем другой сервер…")
                currentOk = false
                if (!up(connect) || XrayVpnService.probe() <= 0)
                    return false to ((VpnStatus.error.value
                        ?: "VPN включился, но сайты через него не открываются. Напишите нам, результаты проверки подставятся сами."))
            } else return false to ((VpnStatus.error.value
                ?: "VPN включился, но сайты через него не открываются. Напишите нам, результаты проверки подставятся сами."))
        val name = VpnStatus.serverName.value?.let { " Сервер: ${serverTitle(it)}." } ?: ""
        // The auto-select note is added whenever a selected server existed but failed its check or
        // was replaced on the retry.
        return true to "VPN работает.$name" + if (current != null && !currentOk)
            " Ваш прежний сервер не ответил, поэтому включён авто-выбор." else ""
    }
}
