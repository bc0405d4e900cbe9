/*
 * Holds the app's observable state and drives the VPN, running its work on a main-thread scope
 * whose SupervisorJob keeps one failed task from cancelling the rest. Removing a key or signing
 * out raises a session counter, which marks work started before that point as stale. Signing out
 * clears all account state but puts back a manually entered key, so the user still gets to the VPN
 * screen.
 */
package com.garsatro.vpn

import android.content.Context
import android.net.VpnService
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppModel(app: Context) {

    val ctx: Context = app.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val api = Api(ctx)
    val cab = Cabinet(ctx)

    private class Places(
        val list: List<Device>,
        val used: Int,
        val limit: Int,
        val mine: Boolean,
    )
    private val subs = mutableStateListOf<Sub>()
    private val servers = mutableStateListOf<Server>()
    private val pings = mutableStateMapOf<String, Long?>()
    private val devicesBySub = mutableStateMapOf<Long, Int>()
    private val devicesOf = mutableStateMapOf<Long, Triple<List<Device>, Int, Int>>()
    val renewCache = mutableStateMapOf<Long, RenewOption>()

    var newsCache: List<News>? = null
    var ticketsCache: List<Ticket>? = null

    /**
     * useKey captures this value and passes it to redeem as the generation its request belongs to;
     * removeKey and signOut increment it.
     */
    private var session = 0

    private var payJob: Job? = null

    // Falls back to automatic server selection.
    private fun selectAuto() {
        selected = ""
        Servers.select(ctx, "")
    }

    private suspend fun up(connect: () -> Unit): Boolean {
        VpnStatus.error.value = null
        // A non-null intent means the user must still grant VPN permission, so the connect
        // callback runs instead of startVpn; a throw counts as no consent needed.
        val needsConsent = try { VpnService.prepare(ctx) != null } catch (e: Throwable) { false }
        if (needsConsent) connect() else startVpn()
        var wasConnecting = false
        // 240 polls of 250 ms give about 60 seconds. OFF means failure only after CONNECTING was
        // seen or an error was set, because the service may not have started yet.
        var left = 240
        while (left-- > 0) {
            when (VpnStatus.state.value) {
                VpnState.ON -> return true
                VpnState.CONNECTING -> wasConnecting = true
                VpnState.OFF -> if (wasConnecting || VpnStatus.error.value != null) return false
            }
            delay(250)
        }
        return false
    }

    var newApps by mutableStateOf<List<AppItem>>(emptyList())

    fun findNewApps() {
        scope.launch { newApps = Known.fresh(ctx) }
    }

    fun answerNewApps(yes: Boolean) {
        // All shown packages are marked known even on a no answer, so the prompt does not repeat;
        // only a yes adds them to split list 1.
        val pkgs = newApps.map { it.pkg }
        newApps = emptyList()
        Known.add(ctx, pkgs)
        if (!yes) return
        Prefs.setSplitApps(ctx, 1, Prefs.splitApps(ctx, 1) + pkgs)
        say(if (pkgs.size == 1) "Готово, приложение работает без VPN"
            else "Готово, приложения работают без VPN")
        applySplit()
    }
    fun applySplit() {
        // A running tunnel is restarted so the changed split list is applied.
        if (VpnStatus.state.value != VpnState.OFF) {
            try { XrayVpnService.start(ctx) } catch (e: Throwable) {}
        }
    }

    var pinging by mutableStateOf(false); private set
    private var pingJob: Job? = null
    fun pingAll() {
        // The server list is copied at call time, and any earlier run is cancelled.
        val list = servers.toList(); pingJob?.cancel()
        pingJob = scope.launch {
            pinging = true
            // The finally clears pinging only while this job is still current, so a cancelled
            // older run cannot hide the newer run's progress.
            try { Xray.measure(ctx, list) { key, ms -> scope.launch { pingOne(key, ms) } } }
            finally { if (pingJob == null || pingJob == coroutineContext[Job]) pinging = false }
        }
    }
    fun useKey(text: String, done: (String?) -> Unit) {
        val key = text.trim()
        val gen = session
        scope.launch { redeem(key, gen, done) }
    }
    fun removeKey() {
        session++
        loading = false
        XrayVpnService.stop(ctx)
        Servers.clear(ctx); Guard.bind(ctx, 0); servers.clear(); pings.clear()
        selected = ""; deviceLimit = null; error = null; keyOnly = false
        VpnStatus.error.value = null
        say("Ключ удалён с этого телефона")
        // Is there account?
        if (!api.loggedIn) home(Screen.LOGIN)
    }
    fun signOut() {
        session++
        loading = false
        attaching = false
        // The manual key is read before everything is cleared, then written back with setManual.
        val manual = Servers.manual(ctx)
        ticketsCache = null; newsCache = null; renewCache.clear(); Codes.reset(ctx)
        scope.launch { cab.logout() }
        XrayVpnService.stop(ctx)
        Notifier.clear(ctx)
        Inbox.dropLocal(ctx); Traffic.forgetSubs(ctx)
        Servers.clear(ctx); Guard.reset(ctx); offSubs = emptySet()
        servers.clear(); subs.clear(); pings.clear(); devicesBySub.clear(); devicesOf.clear()
        Events.paying = false; payJob?.cancel(); payWaiting = false
        me = null; keyOnly = false; subId = null; selected = ""
        deviceLimit = null; error = null; VpnStatus.error.value = null
        if (manual == null) { home(Screen.LOGIN); return }
        // BUT key — this is the way in
        Servers.setManual(ctx, manual)
        keyOnly = true
        // A value starting with http is saved as a subscription URL with no servers and refreshed;
        // any other value is parsed straight into servers.
        if (manual.startsWith("http")) {
            Servers.save(ctx, manual, emptyList())
            updateServers(manual)
        } else {
            val parsed = Servers.parse(manual)
            Servers.save(ctx, "", parsed)
            servers.addAll(parsed)
        }
        home(Screen.VPN)
    }

    data class DeviceLimit(val subId: Long, val used: Int, val limit: Int)
}
