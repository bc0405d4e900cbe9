/*
 * Refreshes the account's subscriptions and server list, switches the selected server and
 * subscription, and acts on message taps. Each refresh runs as a coroutine on the given scope and
 * sets the shared loading and error flags. After each suspension it compares a captured copy of
 * session with the current value, so that results from a superseded session are dropped.
 * updateSubscription finds a link and then calls loadServers, pingAll and loadExtras in that
 * order. pick and choose change the selection and restart the tunnel whenever it is not off.
 */
package com.garsatro.vpn

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Subscription and server refresh, server choice, the subscription id store and message opening.
// Members used here but declared elsewhere in the class:
// val screen: Screen
// var subId: Long?
// var selected: String?
// var loading: Boolean
// var error: String?
// val detached: Boolean
// val wifi: Boolean
// val sub: Sub?
// val deviceLimit: DeviceLimit?
// fun loadExtras()
// fun go(s: Screen)
// fun login()
// fun say(t: String)
// private fun startVpn()
// suspend fun loadServers(url: String, sid: Long?)
// fun pingAll()
// fun signOut()
// fun openFrom(what: String, arg: Long)
class AppModel(
    val ctx: Context,
    private val scope: CoroutineScope,
    val api: Api,
    val cab: Cabinet,
    private val prefs: SharedPreferences,
) {
    /**
     * Compared against the copy each coroutine captures at launch; the code shown only reads it.
     */
    var session = 0
    val subs: SnapshotStateList<Sub> = mutableStateListOf()
    val servers: SnapshotStateList<Server> = mutableStateListOf()

    fun updateSubscription() {
        // While a refresh is running, a second call returns at once.
        if (loading) return
        // a result that arrives after the session changed is stale and is dropped
        val n = session
        scope.launch {
            loading = true
            error = null
            try {
                var sid: Long? = null
                var url: String? = null
                if (api.loggedIn) {
                    val list = cab.subs()
                    if (n != session) return@launch
                    subs.clear()
                    subs.addAll(list)
                    // Keeps the chosen subscription if it is still in the list, otherwise takes
                    // the first one, or null when the list is empty.
                    if (subs.none { it.id == subId }) subId = subs.firstOrNull()?.id
                    if (detached) {
                        say("Этот телефон отвязан от подписки")
                        loadExtras()
                        return@launch
                    }
                    val s = sub
                    if (s != null) {
                        sid = s.id
                        // A subscription without its own url has its link fetched; a failure here
                        // yields null instead of aborting the refresh.
                        url = s.url ?: runCatching { cab.connectionLink(s.id) }.getOrNull()
                    }
                }
                // no subscription in the account: fall back to a manually added key or the saved link
                if (sid == null) url = Servers.manual(ctx) ?: Servers.subUrl(ctx)
                val u = url
                if (u.isNullOrEmpty()) {
                    say("Нет ссылки подписки. Войдите в аккаунт или добавьте ключ")
                    return@launch
                }
                // A link not starting with "http" is a single server key, so there is no list to
                // download, but pingAll and loadExtras still run.
                if (!u.startsWith("http")) {
                    say("Это отдельный сервер, обновлять нечего")
                } else {
                    loadServers(u, sid)
                    if (n != session) return@launch
                    // A device limit found by loadServers replaces the success message, and an
                    // error set during loading suppresses that message.
                    if (deviceLimit != null) {
                        say("Все места в подписке заняты")
                    } else if (error == null) {
                        say("Подписка обновлена · ${servers.size} " +
                                plural(servers.size, "сервер", "сервера", "серверов"))
                    }
                }
                pingAll()
                loadExtras()
            } catch (e: Exception) {
                val err = e.api()
                if (n == session) {
                    // A 401 signs the user out instead of showing the error text.
                    if (err.status == 401) {
                        signOut()
                        say("Войдите в аккаунт снова")
                    } else {
                        error = err.human
                        say(err.human)
                    }
                }
            } finally {
                // Only the session that started the refresh clears loading.
                if (n == session) loading = false
            }
        }
    }

    /**
     * Only an http link starts a download, and a null link or a key does nothing. If the session
     * changed meanwhile, loading stays set.
     */
    fun updateServers(url: String? = Servers.subUrl(ctx)) {
        if (url != null && url.startsWith("http")) {
            val n = session
            scope.launch {
                loading = true
                loadServers(url, null)
                if (n == session) loading = false
            }
        }
    }

    fun pick(id: String) {
        // On Wi-Fi, a whitelist server is refused and the selection stays unchanged.
        if (wifi) {
            val server = servers.firstOrNull { it.id == id }
            if (server != null && server.whitelist) {
                say("Этот сервер работает только на мобильном интернете")
                return
            }
        }
        selected = id
        Servers.select(ctx, id)
        // Restarting applies the new server when the tunnel is connecting or on.
        if (VpnStatus.state.value != VpnState.OFF) startVpn()
    }

    fun choose(id: String) {
        val name = VpnStatus.serverName.value
        // the tunnel is already going to or running on this server
        val current = VpnStatus.state.value == VpnState.CONNECTING ||
                VpnStatus.state.value == VpnState.ON &&
                (id.isEmpty() || servers.any { it.id == id && it.name == name })
        // Because && binds tighter than ||, CONNECTING alone makes current true. For example, with
        // the tunnel ON on the server named for this id, which is already selected, nothing
        // happens. With the tunnel OFF, only a different id calls pick.
        if (id != selected || VpnStatus.state.value != VpnState.OFF && !current) pick(id)
    }

    fun useSub(id: Long) {
        subId = id
        // The choice is persisted under "sub" so it survives a restart.
        prefs.edit().putLong("sub", id).apply()
    }

    fun openMsg(x: Msg) {
        // Only remote messages are reported as opened, followed by a ping.
        if (!x.local) {
            Inbox.note(ctx, "open", x.id)
            Ping.soon(ctx, true)
        }
        if (x.url.isNotEmpty()) {
            openUrl(ctx, x.url)
        } else if (x.open.isNotEmpty() && (api.loggedIn || x.open in GUEST)) {
            openFrom(x.open, x.arg)
        } else if (x.open.isNotEmpty() && screen == Screen.INBOX) {
            login()
            say("Войдите в аккаунт, чтобы открыть")
        } else if (screen != Screen.INBOX) {
            go(Screen.INBOX)
        }
    }
}
