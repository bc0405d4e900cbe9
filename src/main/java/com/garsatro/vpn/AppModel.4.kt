/*
 * Keeps the account, its subscriptions and the server list in step with the backend, filling
 * Compose snapshot lists that the UI observes. sync is the throttled periodic entry point and
 * calls load in quiet mode. load fetches the account and subscriptions, picks the current
 * subscription, then decides whether to reload servers. The shared counters session and loads let
 * a load notice that newer work overtook it and drop its results. Because both methods write
 * syncAt, any load also postpones the next sync.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList

class AppModel(internal val ctx: Context) {
    private val api: Api
    private val cab: Cabinet

    private val subs: SnapshotStateList<Sub>
    private val servers: SnapshotStateList<Server>

    /**
     * Only non-quiet loads increment this, so a quiet load sees a changed value when a
     * user-started load began after it.
     */
    private var loads = 0
    private var placeAt = 0L
    private var syncAt = 0L
    private var syncs = 0
    private val live: Set<Screen>

    /**
     * A load compares this to the value it captured at the start and discards its results if they
     * differ.
     */
    internal var session = 0

    suspend fun sync() {
        // На экранах из live — не чаще раза в 20 с, на остальных — раза в минуту.
        val interval = if (screen in live) 20_000L else 60_000L
        if (Events.now() - syncAt < interval) return
        syncAt = Events.now()
        if (!api.loggedIn) { loadBanners(); return }
        // Пока идёт другая операция, синхронизацию пропускаем.
        if (loading || renewing || attaching || repairing) return
        load(force = false, quiet = true)
        // Каждую четвёртую синхронизацию заодно подгружаем дополнительные данные.
        if (++syncs % 4 == 0 && api.loggedIn) loadExtras()
    }

    /**
     * Места устройств на подписке.
     * [mine] — занято ли место этим устройством, [used]/[limit] — сколько мест занято из лимита.
     */
    private class Places(val list: List<Device>, val used: Int, val limit: Int, val mine: Boolean)

    /**
     * Загружает аккаунт и подписки, при необходимости — серверы и места устройств.
     * Возвращает false, если ответ устарел или запрос не удался.
     */
    private suspend fun load(force: Boolean, quiet: Boolean = false): Boolean {
        if (!quiet) { loading = true; error = null; loads++ }
        syncAt = Events.now()
        val ran = session
        val after = loads
        val sent = Events.now()
        // Ответ устарел, если сменилась сессия, а в тихом режиме — ещё и если с тех пор
        // началась другая загрузка или сдвинулся Events.handAt.
        fun stale() = ran != session || quiet && (after != loads || Events.handAt > sent)
        return try {
            val me = cab.me()
            val sl = cab.subs()
            if (stale()) return false
            this.me = me
            // The list is rebuilt only when its contents differ, so unchanged data does not notify
            // observers.
            if (subs.toList() != sl) { subs.clear(); subs.addAll(sl) }
            // If the selected subscription disappeared, selection falls back to the first one, or
            // to null when the list is empty.
            if (subs.none { it.id == subId }) subId = subs.firstOrNull()?.id
            val current = sub ?: return (ran == session).also { if (it && !quiet) loadExtras() }
            if (detached) { loadDevicesCount(current); return (ran == session).also { if (it && !quiet) loadExtras() } }
            val url = current.url ?: runCatching { cab.connectionLink(current.id) }.getOrNull()
            if (stale()) return false
            if (url == null) return (ran == session).also { if (it && !quiet) loadExtras() }
            // Серверы перезагружаем при принудительной загрузке, смене ссылки, пустом списке
            // или другой привязанной подписке; в тихом режиме прежняя ошибка остаётся.
            val had = error
            if (force || url != Servers.subUrl(ctx) || servers.isEmpty() ||
                Guard.bound(ctx) != current.id) {
                loadServers(url, current.id)
                if (quiet && ran == session) error = had
                return (ran == session).also { if (it && !quiet) loadExtras() }
            }
            places(current)?.let { p ->
                if (stale() || current.id != subId) return false
                if (!p.mine && p.limit > 0) {
                    if (Guard.gone(ctx, current.id, p.list)) { detach(current.id); say("Этот телефон отвязали от подписки") }
                    // Вне тихого режима — всегда; в фоне — если при известном лимите есть
                    // свободные места или прошло пять минут.
                    else if (!quiet || deviceLimit != null && p.used < p.limit || Events.now() - placeAt >= 5 * 60_000L) {
                        placeAt = Events.now()
                        loadServers(url, current.id)
                    }
                }
            }
            if (quiet && ran == session) error = had
            (ran == session).also { if (it && !quiet) loadExtras() }
        } catch (e: Exception) {
            val err = e.api()
            if (ran != session) return false
            // A 401 signs out even in quiet mode, while other errors are shown only outside it.
            if (err.status == 401) signOut()
            else if (!quiet) error = err.human
            false
        } finally {
            // Only the non-quiet load of the current session clears the flag it set.
            if (ran == session && !quiet) loading = false
        }
    }
}
