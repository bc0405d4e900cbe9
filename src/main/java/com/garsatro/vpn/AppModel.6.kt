/*
 * Links the selected subscription: it clears the subscription's off flag, then a coroutine makes
 * up to three attempts, 1.5 s apart, to get a connection URL and load servers. The attaching flag
 * blocks re-entry until that coroutine ends. Snapshots of session and subId stop the attempts once
 * the selection changes.
 */
package com.garsatro.vpn

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file shows part 6 of the AppModel class: the attach flow, which links the
// current subscription, loads its servers with retries, and the afterDeviceFreed
// hook. Members declared in other parts are listed below with their signatures.
//
// val subId: Long?
// val servers: SnapshotStateList<Server>
// fun setError(s: String?)
// fun setOffSubs(set: Set<Long>)
// val sub: Sub?
// fun loadDevicesCount(s: Sub)
// fun say(t: String)
// suspend fun loadServers(url: String, sid: Long?)
// val deviceLimit: DeviceLimit?
// var attaching: Boolean (private set)
class AppModel(internal val ctx: Context, val cab: Cabinet, private val scope: CoroutineScope) {
    internal var session = 0

    // Подключиться к подписке: связать хосты, загрузить серверы, сбросить «выключено» для этой подписки.
    fun attach() {
        if (attaching) return
        val id = subId ?: return
        // The off flag is cleared before any network work, so it stays cleared even if every
        // attempt fails.
        Guard.setOff(ctx, id, false); setOffSubs(Guard.off(ctx))
        attaching = true
        val s0 = session
        scope.launch {
            try {
                repeat(3) { n ->
                    if (n > 0) kotlinx.coroutines.delay(1500)      // пауза между попытками
                    val s = sub
                    if (s0 != session || subId != id || s == null) return@launch          // выбор сменили — отменяем
                    // The stored URL wins; a failing connectionLink call becomes null and skips to
                    // the next attempt.
                    val url = s.url ?: runCatching { cab.connectionLink(s.id) }.getOrNull()
                    if (url == null) return@repeat
                    loadServers(url, s.id)
                    // Success needs no device limit and a non-empty server list; after three
                    // failures the loop just ends.
                    if (deviceLimit == null && servers.isNotEmpty()) {
                        setError(null); say("Готово: этот телефон подключён к подписке"); loadDevicesCount(s); return@launch
                    }
                }
            } finally { attaching = false }
        }
    }

    // устройство освободили: если упирались в лимит устройств — подключаемся заново
    fun afterDeviceFreed() { if (deviceLimit != null) attach() }
}
