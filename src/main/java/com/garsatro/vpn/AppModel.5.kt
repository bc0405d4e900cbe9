/*
 * Holds Compose-observable state for subscriptions, server lists and the device limit, and keeps a
 * fetched server list consistent with the saved selection and the running VPN. loadServers copies
 * the session counter at its start and checks it again after every suspension point, so a reply
 * that arrives after the session or the current subscription has changed is ignored. On failure it
 * asks places for the subscription's devices to choose between a device-limit state and an error
 * text, and may call dropServers. detach flags a subscription as off and clears the same state
 * when that subscription is current.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException

class AppModel(internal val ctx: Context) {
    /** Лимит устройств подписки. */
    var deviceLimit: DeviceLimit? by mutableStateOf(null)

    /** Флаг «привязываем устройство». */
    var attaching by mutableStateOf(false)
        private set

    private val cab = Cabinet("garsatro://")
    private val subs = mutableStateListOf<Sub>()
    private val servers = mutableStateListOf<Server>()
    /**
     * Any change to this value makes results from loadServers calls still in flight count as
     * stale.
     */
    internal var session = 0

    /**
     * Загрузить список серверов по [url]. Ответ устаревшего запроса (сменилась сессия или
     * текущая подписка уже не [sid]) отбрасывается. При ошибке показываем лимит устройств
     * или текст ошибки.
     */
    internal suspend fun loadServers(url: String, sid: Long?) {
        val token = session

        /** Устарел ли запрос: сменилась сессия или текущая подписка уже не [sid]. */
        fun isStale() = token != session || (sid != null && sid != subId)

        try {
            // The old list is copied before the fetch because the servers list is replaced below,
            // and serverGone needs the old contents.
            val cached = servers.toList()
            val fetched = Servers.fetch(ctx, url)
            // Servers.fetch suspends, so staleness is checked only after it returns.
            if (isStale()) return
            servers.clear(); servers.addAll(fetched)
            if (servers.none { it.id == selected }) {
                // Сохранённый выбор исчез: берём сервер с тем же именем, иначе выбор снимаем.
                val old = selected
                val match = if (old.isNotEmpty()) {
                    // Only the part before the last "|" is compared with server names, so a saved
                    // "Alpha|x" matches a server named "Alpha", and a saved value without "|" is
                    // compared whole.
                    fetched.firstOrNull { it.name == old.substringBeforeLast("|") }
                } else null
                selected = match?.id ?: ""
                Servers.select(ctx, selected)
            }
            // VPN включён, а прежнего сервера в новом списке нет — переподключаемся.
            val prevName = VpnStatus.serverName.value
            val prevServer = cached.firstOrNull { it.name == prevName }
            // When the old list was empty, nothing counts as gone. If the previous server is found
            // by name, the comparison uses same(); otherwise it falls back to the name alone.
            val serverGone = cached.isNotEmpty() && fetched.none {
                if (prevServer != null) it.same(prevServer) else it.name == prevName
            }
            if (serverGone && VpnStatus.state.value == VpnState.ON) startVpn()
            deviceLimit = null
            keyOnly = sid == null
            // Без подписки (вход по ключу) привязываем стража к 0.
            Guard.bind(ctx, sid ?: 0L)
        } catch (e: CancellationException) {
            // Отмену корутины не поглощаем.
            throw e
        } catch (e: Exception) {
            if (isStale()) return
            if (e is ApiError && e.status == -499) return  // на -499 ничего не показываем
            // Узнаём занятость мест по списку устройств текущей подписки.
            val sub = sid?.let { id -> subs.firstOrNull { it.id == id } }
            // places suspends and also records devices, so staleness is checked again right after.
            val existing = sub?.let { places(it) }
            if (isStale()) return
            // 403 без сведений об устройствах считаем исчерпанным лимитом.
            val forbidden = (e is ApiError && e.status == -403)
            // Null means no device data: there is no sid, the subscription is not in subs, or
            // places failed.
            val forbiddenForStaleSubscription = forbidden && existing == null
            // Телефона среди устройств нет, а все места заняты.
            val localLimitReached = existing != null && !existing.mine &&
                    existing.limit > 0 && existing.used >= existing.limit
            if (forbiddenForStaleSubscription || localLimitReached) {
                deviceLimit = DeviceLimit(sid ?: 0L, existing?.used ?: 0, existing?.limit ?: 0)
                error = null
                // Ответ с кодом ниже 500: прежний список больше не действителен, снимаем его и VPN.
                if (e is ApiError && e.status < 500) {
                    keyOnly = sid == null
                    dropServers()
                }
                return
            }
            // A limit shown earlier is cleared only when fresh device data was received.
            if (existing != null) deviceLimit = null
            error = if (forbidden) {
                // Место есть, но сервер всё ещё отказывает.
                "Место есть, но телефон пока не подключился. Нажмите «Обновить подписку» " +
                "через минуту."
            } else {
                e.human
            }
            // При входе по ключу коды из Guard.DEAD_CODES снимают список серверов.
            if (sid == null && e is ApiError && e.status in Guard.DEAD_CODES) {
                dropServers()
            }
        }
    }

    /** Убрать список серверов и остановить VPN, если он не выключен. */
    private fun dropServers() {
        servers.clear()
        Servers.drop(ctx)
        // The service is stopped only when the VPN is not already OFF.
        if (VpnStatus.state.value != VpnState.OFF) XrayVpnService.stop(ctx)
    }

    private class Places(val list: List<Device>, val used: Int, val limit: Int, val mine: Boolean)

    /**
     * Занятость мест подписки [s] и есть ли среди её устройств этот телефон. Если сервер
     * не сообщил лимит, берётся лимит из подписки. При ошибке — null.
     */
    private suspend fun places(s: Sub): Places? {
        /**
         * A failure to fetch devices returns null, which loadServers treats as unknown occupancy.
         */
        val devices = try { cab.devices(s.id) } catch (e: Exception) { return null }
        return try {
            val (list, used, limit) = devices
            putDevices(s.id, Triple(list, used, limit))
            val mine = list.any { it.hwid == Servers.hwid(ctx) }
            if (mine) Guard.see(ctx, s.id)  // телефон среди устройств подписки
            // When the server reports a limit of 0 or less, the subscription's own deviceLimit is
            // used instead.
            Places(list, used, if (limit <= 0) s.deviceLimit else limit, mine)
        } catch (e: Exception) {
            null
        }
    }

    /** Отключить подписку [id] локально; если она текущая — убрать список серверов и остановить VPN. */
    fun detach(id: Long) {
        // The off flag is set for any subscription, and offSubs is refreshed before checking
        // whether it is the current one.
        Guard.setOff(ctx, id, true)
        offSubs = Guard.off(ctx)
        if (id != subId) return
        deviceLimit = null; error = null
        servers.clear(); Servers.forget(ctx)
        if (VpnStatus.state.value != VpnState.OFF) XrayVpnService.stop(ctx)
    }

}
