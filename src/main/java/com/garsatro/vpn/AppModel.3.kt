/*
 * Handles screen navigation with a back stack, checks for app updates and decides when to show the
 * update prompt, and refreshes data after sign-in or on request. go, back, tab and home all change
 * screen and set direction, and back and home move screens that leave navigation into closed
 * unless keep holds them. checkUpdate, skipUpdate and resumeInstall share update state through
 * prefs and Updater. refresh and refreshAll call load when signed in, and refreshAll keeps the
 * renewing and renewed flags visible for fixed minimum times.
 */
package com.garsatro.vpn

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This file shows part 3 of 10 of the AppModel class. The part covers navigation between
// screens, the update check and install flow, sign-in follow-up, and the renewal refresh.
// Members used here that are declared in other parts:
//   var screen: Screen
//   val me: Me?
//   val servers: SnapshotStateList<Server>
//   var error: String?
//   var toast: String
//   var status: Status?
//   var deviceLimit: DeviceLimit?
//   fun loadDevicesCount(s: Sub)
//   fun loadBanners()
//   fun statusOf(s: Server): SrvStatus?
//   suspend fun load(force: Boolean, quiet: Boolean = false): Boolean
//   fun updateServers(url: String)
//   fun signOut()
class AppModel {

    private val ctx: Context
    val api: Api
    val cab: Cabinet
    private val scope: CoroutineScope
    private val prefs: SharedPreferences

    /**
     * Set to 1 by go, -1 by back and 0 by home, so it records how the last screen change happened.
     */
    var direction = 0
        private set
    /**
     * Back stack: go pushes the current screen, back pops it, and home clears it.
     */
    private val history = ArrayDeque<Screen>()
    private val subs: SnapshotStateList<Sub> = mutableStateListOf()
    val closed: MutableList<Screen> = mutableListOf()
    private val keep: Set<Screen>

    fun loadExtras() {
        loadBanners()
        scope.launch {
            // status and the down marks change only when cab.status() returns non-null, and a null
            // result leaves both as they were.
            cab.status()?.let { st ->
                status = st
                Xray.clearDown()
                for (server in servers) {
                    val srvStatus = statusOf(server)
                    // Servers that are offline or under maintenance are marked down, except auto LTE ones.
                    if (srvStatus != null && !server.autoLte && (!srvStatus.online || srvStatus.maintenance)) {
                        Xray.markDown(server.id)
                    }
                }
            }
        }
        // Iterates a copy of subs, so changes to the list during the loop do not affect it.
        for (sub in subs.toList()) loadDevicesCount(sub)
    }

    fun go(s: Screen) {
        // Going to the screen already shown does nothing and pushes nothing.
        if (s != screen) {
            direction = 1
            history.addLast(screen)
            screen = s
        }
    }

    fun back(): Boolean {
        val prev = history.removeLastOrNull() ?: return false
        direction = -1
        // The screen being left goes to closed only if it is not kept, not further back in history
        // and not the one being returned to. For example, with history [A, B] while on C, back
        // shows B and adds C.
        if (screen !in keep && screen !in history && screen != prev) closed.add(screen)
        screen = prev
        return true
    }

    var tops by mutableStateOf(0)
        private set

    /** A tap on the current tab bumps [tops]; another tab resets navigation to it. */
    fun tab(s: Screen) {
        if (s == screen) tops++ else home(s)
    }

    fun home(s: Screen) {
        direction = 0
        // Every stacked screen plus the current one goes to closed except kept ones and the
        // target, and a screen stacked twice is added twice.
        closed += (history + screen).filter { it !in keep && it != s }
        history.clear()
        screen = s
    }

    val start: Screen
        get() = if (!api.loggedIn && Servers.subUrl(ctx) == null) Screen.LOGIN else Screen.VPN

    fun login() {
        // When login is the start screen it replaces the whole stack, otherwise it is pushed so
        // back can return.
        if (start == Screen.LOGIN) home(Screen.LOGIN) else go(Screen.LOGIN)
    }

    fun say(t: String) {
        // Blank messages are dropped and leave toast unchanged.
        if (t.isNotBlank()) toast = t
    }

    var installPending = false
    fun resumeInstall() { if (installPending && Updater.canInstall(ctx)) { installPending = false; Updater.downloaded(ctx)?.let { Updater.install(ctx, it) } } }
    /**
     * checkUpdate reads the saved code and time to hide the prompt for this version until a day
     * has passed.
     */
    fun skipUpdate() { update?.let { prefs.edit().putInt("skip_update", it.code).putLong("skip_at", System.currentTimeMillis()).apply() }; updateShown = false }

    var update by mutableStateOf<AppUpdate?>(null)
    var updateShown by mutableStateOf(false)
    var updateReady by mutableStateOf(false)
    var updateProgress by mutableStateOf<Float?>(null)
    var updateError by mutableStateOf<String?>(null)
    /**
     * Wall-clock time when the last check began. A failed check resets it to 0, so the next
     * automatic check is not throttled.
     */
    private var updateCheckedAt = 0L
    var renewing by mutableStateOf(false)
        private set
    var renewed by mutableStateOf(false)
        private set

    fun checkUpdate(manual: Boolean = false) {
        // Automatic checks run at most once every 10 minutes.
        if (!manual && System.currentTimeMillis() - updateCheckedAt < 600_000L) return
        updateCheckedAt = System.currentTimeMillis()
        scope.launch {
            val latest = try {
                Updater.latest()
            } catch (e: Exception) {
                val err = e.api()
                updateCheckedAt = 0L
                if (manual) say(err.human)
                return@launch
            }
            // Only version codes above 23 count as an update.
            if (latest.code <= 23) {
                update = null
                updateShown = false
                Updater.cleanup(ctx)
                if (manual) say("У вас последняя версия")
                return@launch
            }
            // A different version code clears the ready flag, while the same code keeps it.
            if (update?.code != latest.code) updateReady = false
            update = latest
            // A skipped version is shown again after a day.
            if (manual || latest.force || prefs.getInt("skip_update", 0) != latest.code ||
                System.currentTimeMillis() - prefs.getLong("skip_at", 0L) > 86_400_000L
            ) {
                // For example, if code 30 was skipped two hours ago, an automatic check finding 30
                // leaves updateShown as it is, but finding 31 shows it.
                updateShown = true
            }
        }
    }

    /**
     * Any exception from starting the service becomes an error message in VpnStatus.error instead
     * of propagating.
     */
    private fun startVpn() { runCatching { XrayVpnService.start(ctx) }.onFailure { VpnStatus.error.value = "Android не дал включить VPN. Попробуйте ещё раз." } }

    fun viewModelScope(block: suspend () -> Unit) {
        scope.launch { block() }
    }

    /** После входа: сбрасывает уведомление, открывает экран VPN и обновляет данные. */
    fun afterLogin() {
        scope.launch { Codes.tick(ctx, true) }
        ctx.getSystemService(NotificationManager::class.java).cancel(3011)
        error = null; deviceLimit = null
        home(Screen.VPN)
        refresh(true)
    }

    fun refresh(force: Boolean = false) {
        if (!api.loggedIn) {
            // A stored profile without sign-in leads to sign-out and a prompt, and no server
            // update.
            if (me != null) { signOut(); say("Войдите в аккаунт снова"); return }
            // Без входа список серверов по ссылке подписки обновляется не чаще раза в 6 часов.
            if (force || System.currentTimeMillis() - Servers.updatedAt(ctx) > 21_600_000L) {
                Servers.subUrl(ctx)?.let { updateServers(it) }
            }
            return
        }
        scope.launch { load(force) }
    }

    fun refreshAll() {
        // Calls made while a refresh is running are ignored.
        if (renewing) return
        renewing = true
        renewed = false
        scope.launch {
            val start = SystemClock.elapsedRealtime()
            val ok = try {
                load(false)
            } finally {
                val elapsed = SystemClock.elapsedRealtime() - start
                // Keep renewing set for at least 700 ms.
                delay((700L - elapsed).coerceAtLeast(0L))
                renewing = false
            }
            if (!api.loggedIn) return@launch
            // After a failed load, the error it set is shown, with a generic text used when error
            // is null.
            val msg = if (ok) "Всё обновлено" else error ?: "Не удалось обновить"
            say(msg)
            if (ok) {
                renewed = true
                delay(2_000L)
                renewed = false
            }
        }
    }

}
