/*
 * Runs the app's VPN as a foreground VpnService that feeds a TUN interface into an Xray core
 * controller and keeps it alive. Start and stop requests arrive as intents in onStartCommand,
 * which launches startVpn to pick a server, open the tunnel and announce it. Once the VPN is on,
 * three loops run: watchHealth probes the tunnel and swaps servers, watchPlace handles traffic,
 * ping and account checks, and a network callback triggers recheck. All changes to core and tun
 * happen under the tunnel mutex. The turn counter stops a late stopVpn from tearing down a tunnel
 * that a newer start has opened.
 */
package com.garsatro.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

class XrayVpnService : VpnService() {

    /**
     * Static entry points used from outside the service. A positive probe result counts as a
     * working tunnel everywhere in this class.
     */
    companion object {
        const val ACTION_STOP = "com.garsatro.vpn.STOP"
        private const val CH = "vpn"
        private const val WAIT_NETWORK = "wait"

        // ядро, которое сейчас держит туннель
        @Volatile
        internal var active: CoreController? = null
        // подмена проверки туннеля (для тестов)
        var fakeProbe: (() -> Long)? = null

        /**
         * The test hook wins when it is set. Otherwise the real check runs on the IO dispatcher so
         * callers can await it from any context.
         */
        suspend fun probe(): Long {
            fakeProbe?.let { return it() }
            return withContext(Dispatchers.IO) { probeDelay() }
        }

        /**
         * The state is set to CONNECTING before the intent is sent so the UI reacts at once. The
         * service's own restarts (recheck, swap) also go through here and reach onStartCommand as
         * a fresh start.
         */
        fun start(ctx: Context, waitNetwork: Boolean = false) {
            val intent = Intent(ctx, XrayVpnService::class.java).putExtra(WAIT_NETWORK, waitNetwork)
            val prev = VpnStatus.state.value
            VpnStatus.state.value = VpnState.CONNECTING
            // запуск могут запретить: возвращаем прежнее состояние
            // и отдаём ошибку вызывающему
            try { ctx.startForegroundService(intent) }
            catch (e: Exception) { VpnStatus.state.value = prev; throw e }
        }

        /**
         * The state only switches to OFF if the system accepted the stop intent; otherwise it
         * stays as it was.
         */
        fun stop(ctx: Context) {
            if (runCatching {
                ctx.startService(Intent(ctx, XrayVpnService::class.java).setAction(ACTION_STOP))
            }.isSuccess) {
                // UI сразу показывает «выключено»
                VpnStatus.state.value = VpnState.OFF
            }
        }
    }

    /**
     * SupervisorJob keeps one failing loop from cancelling its siblings. onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // всё, что трогает туннель, идёт по одному
    private val tunnel = Mutex()
    /**
     * core and tun are touched only under the tunnel mutex, except in onDestroy.
     */
    private var core: CoreController? = null
    private var tun: ParcelFileDescriptor? = null
    private var startJob: Job? = null
    private var healthJob: Job? = null
    private var placeJob: Job? = null

    // счётчик запусков и остановок: запоздавшая остановка не трогает новый туннель
    internal val turn = AtomicInteger()
    // последний startId
    @Volatile
    internal var lastId = 0
    // авто-режим: VPN включён, а выбранного сервера в списке нет
    private fun auto() = VpnStatus.state.value == VpnState.ON &&
        Servers.load(this).none { it.id == Servers.selected(this) }
    // текущий сервер — меняется при подключении и автопереключении
    @Volatile
    private var current: Server? = null

    /**
     * At most one recheck is pending, because each recheck() call cancels the previous one.
     */
    private var recheckJob: Job? = null
    // при смене сети по умолчанию перепроверяем туннель
    private val networkWatcher = object : ConnectivityManager.NetworkCallback() {
        // последняя известная сеть: первый вызов сменой не считается
        private var last: Network? = null

        // For example, networks A then B trigger a recheck, while A reported twice does nothing.
        override fun onAvailable(network: Network) {
            val prev = last
            last = network
            if (prev != null && prev != network) recheck()
        }
    }
    /**
     * Zero means no switch has been reported yet. 600_000 ms is the ten-minute gap.
     */
    private var toldAt = 0L // когда последний раз сообщали о смене сервера (не чаще раза в 10 мин)
    private var codesJob: Job? = null

    /**
     * This runs in two phases. First it restarts if the whitelist rules for the current network
     * call for a different server. Otherwise, in auto mode only, it confirms a dead tunnel before
     * restarting.
     */
    private fun recheck() {
        recheckJob?.cancel()
        recheckJob = scope.launch {
            delay(1500) // даём новой сети устояться
            if (VpnStatus.state.value != VpnState.ON) return@launch
            val wifi = Net.wifi(this@XrayVpnService)
            val servers = Servers.load(this@XrayVpnService)
            // On Wi-Fi, running a whitelist server forces a restart. On mobile data, a selected
            // whitelist server that is not the current one forces a restart.
            val picked = servers.firstOrNull { it.id == Servers.selected(this@XrayVpnService) }
            // на Wi-Fi уходим с белого сервера; на мобильной сети —
            // переходим на выбранный белый, если работает другой
            val switchNow = if (wifi) current?.whitelist == true
                else picked?.whitelist == true && current?.id != picked.id
            if (switchNow) {
                runCatching { start(this@XrayVpnService) }
                return@launch
            }
            // в авто-режиме проверяем текущий туннель; «упал» подтверждаем
            // двумя проверками
            delay(2500)
            // Two failed probes 2 s apart are needed, so one lost probe right after a network
            // change does not cause a reconnect.
            if (!auto()) return@launch
            if (probe() > 0) return@launch
            delay(2000)
            if (probe() <= 0 && auto()) runCatching { start(this@XrayVpnService) }
        }
    }

    /**
     * If registration fails it is ignored, and network changes then simply never trigger a
     * recheck.
     */
    override fun onCreate() {
        super.onCreate()
        runCatching {
            getSystemService(ConnectivityManager::class.java)
                .registerDefaultNetworkCallback(networkWatcher)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This is kept so that stopSelf(lastId) only ends the service if no newer start request
        // has arrived since.
        lastId = startId
        if (intent?.action == ACTION_STOP) {
            // The vpn_was_on flag is cleared here; announce sets it to true.
            Prefs.setFlag(this@XrayVpnService, "vpn_was_on", false)
            startJob?.cancel()
            stopVpn()
            return START_NOT_STICKY
        }
        // Bumping turn makes any stopVpn teardown still pending skip this new tunnel.
        turn.incrementAndGet()
        val entered = runCatching {
            startFg("Подключение…")
        }
        // After startForegroundService the service must enter foreground. If that fails it resets
        // to OFF and stops instead of trying to connect.
        if (entered.isFailure) {
            // не вошли в foreground-режим — откатываемся
            VpnStatus.state.value = VpnState.OFF
            stopSelf(); return START_NOT_STICKY
        }
        VpnStatus.state.value = VpnState.CONNECTING
        VpnStatus.error.value = null
        // ждём сеть при перезапуске системой, при always-on и по запросу
        val waitNetwork = intent == null ||
            intent.action == SERVICE_INTERFACE ||
            intent.getBooleanExtra(WAIT_NETWORK, false)
        // новый запрос отменяет и старый старт, и его слежку
        startJob?.cancel()
        healthJob?.cancel()
        // Each start gets its own job. A stop request or onRevoke cancels it.
        startJob = scope.launch { startVpn(waitNetwork) }
        // A sticky restart delivers a null intent, and that null makes waitNetwork true.
        return START_STICKY // система перезапустит сервис сама
    }

    // ждём сеть с интернетом не дольше минуты
    private suspend fun awaitNetwork() {
        // This polls once a second, up to 60 times, and returns as soon as the active network
        // reports the INTERNET capability.
        val cm = getSystemService(ConnectivityManager::class.java)
        repeat(60) {
            val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) return
            delay(1000)
        }
        // таймаут вышел — подключаемся всё равно
    }

    // раздельное туннелирование: 2 — только выбранные приложения,
    // 1 — все, кроме выбранных; само приложение в туннель не идёт
    private fun splitTunnel(b: Builder) {
        // Example: in mode 2 with apps a and b, where a is not installed, only b is allowed, so
        // performed is true. If no app is allowed, no allowed entries exist, so the disallow calls
        // below are legal. VpnService.Builder refuses to mix both kinds.
        val mode = Prefs.splitMode(this)
        val apps = Prefs.splitApps(this, mode) - packageName
        // не разрешили ни одного — падаем в режим «всё кроме»
        val performed = mode == Prefs.ONLY &&
            apps.count { pkg -> runCatching { b.addAllowedApplication(pkg) }.isSuccess } > 0
        // When the fallback is taken in mode 2, only this app is excluded and every other app goes
        // through the tunnel.
        if (!performed) {
            b.addDisallowedApplication(packageName)
            if (mode == Prefs.EXCEPT) apps.forEach {
                // приложения, которых нет на устройстве, пропускаем
                runCatching { b.addDisallowedApplication(it) }
            }
        }
    }

    /**
     * The steps are: wait for the network if asked, load or fetch servers, filter them for the
     * current network, try the candidates in turn, and announce the winner. Any failure other than
     * cancellation ends in stopVpn.
     */
    private suspend fun startVpn(waitNetwork: Boolean) = try {
        if (waitNetwork) awaitNetwork()
        Xray.init(this)
        var servers = Servers.load(this)
        // With no cached servers it needs a saved subscription URL starting with http. The error
        // text then depends on Guard.off.
        if (servers.isEmpty()) {
            // кешированного нет — берём по сохранённой ссылке сами
            val url = Servers.subUrl(this)?.takeIf { it.startsWith("http") }
                ?: throw ApiError(0, when {
                    Guard.off(this).isNotEmpty() -> "Этот телефон отвязан от подписки. " +
                            "Подключите его в приложении."
                    else -> "Сначала войдите или добавьте ключ подписки"
                })
            servers = Servers.fetch(this, url)
        }
        val selected = Servers.selected(this)
        // дальше работаем только с серверами, допустимыми в этой сети
        val allowed = allowed(servers, Net.wifi(this))
        // This error appears only when servers exist but none fit the current network. An empty
        // list falls through to the "no servers" error below.
        if (allowed.isEmpty() && servers.isNotEmpty())
            throw ApiError(
                0, "Серверы для белых списков работают только на мобильном интернете. " +
                        "Выключите Wi-Fi или выберите обычный сервер."
            )
        val picked = allowed.firstOrNull { it.id == selected }
        // Ручной выбор — только он. Авто — до трёх самых быстрых
        val order = picked?.let { listOf(it) } ?: Xray.ranked(this, allowed).take(3)
        if (order.isEmpty())
            throw ApiError(0, "Серверов пока нет. Откройте приложение и обновите подписку.")
        // Авто пробует кандидатов по очереди
        var chosen = order.last()
        for ((i, server) in order.withIndex()) {
            Xray.ready(this, server)
            // The lock is needed because swap and stopVpn also replace core and tun.
            tunnel.withLock { openTunnel(server) }
            if (picked != null || i == order.lastIndex || probe() > 0) { chosen = server; break }
            Xray.remember(server.id, -1) // неответивший сервер пусть не первый
        }
        tunnel.withLock {
            // If a newer start or stop cancelled this job while it was probing, it must not
            // announce over the newer state.
            currentCoroutineContext().ensureActive()
            announce(chosen)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a replaced start neither reports an error nor calls
        // stopVpn.
        throw e
    } catch (e: Exception) {
        // ошибка старта не роняет процесс — откатываемся в чистое состояние
        currentCoroutineContext().ensureActive()
        val message = if (e is ApiError || e is IOException) e.human
            else "Не удалось подключиться. Попробуйте другой сервер."
        VpnStatus.error.value = message
        // The last argument depends on matching the exact whitelist text thrown above, so changing
        // one text means changing the other.
        if (!Notifier.visible) Notifier.show(this, 3003,
            "VPN не включился",
            message,
            if (message == "Серверы для белых списков работают только на мобильном интернете. " +
                "Выключите Wi-Fi или выберите обычный сервер.") "servers" else "vpn")
        stopVpn()
    }

    // открывает туннель на заданном сервере, заменяя прежний.
    // Только дёргать под tunnel.withLock
    private fun openTunnel(server: Server) {
        // active is cleared first so the companion's reference never points at a core that is
        // stopping.
        active = null
        runCatching { core?.stopLoop() }
        tun?.close()
        // Default IPv4 and IPv6 routes send all traffic from the included apps into the TUN.
        val b = Builder()
            .setSession("NO-INET VPN")
            .setMtu(1500)
            .addAddress("10.10.14.1", 30)
            .addRoute("0.0.0.0", 0)
            .addAddress("fd66:6e6f:696e::1", 126)
            .addRoute("::", 0)
            .addDnsServer("1.1.1.1")
            .addDnsServer("8.8.8.8")
        splitTunnel(b)
        // setMetered exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) b.setMetered(false)
        // establish returns null when the app is not prepared for VPN or the permission was
        // revoked.
        val newTun = b.establish() ?: throw ApiError(0, "Android не дал включить VPN")
        tun = newTun
        // All core callbacks return 0, and their status is not used.
        val c = Libv2ray.newCoreController(TunnelCallbackHandler())
        core = c
        // The core reads the TUN file descriptor. tun stays in its field so the next openTunnel or
        // stopVpn can close it.
        c.startLoop(Xray.vpnConfig(server), newTun.fd)
        active = c
    }

    // туннель работает — обновляем уведомление и слежку; при свежем
    // подключении ещё и состояние, трафик и фоновые проверки.
    // Только дёргать под tunnel.withLock
    private fun announce(server: Server, fresh: Boolean = true) {
        // With fresh = false (from swap), only the server, the notification and the health loop
        // are updated.
        current = server
        VpnStatus.serverName.value = server.name
        startFg("Подключено · ${serverTitle(server.name)}")
        // When this is reached from swap inside the health loop, the old loop is cancelled at its
        // next suspension point and a new one starts with its 10 s delay.
        watchHealth()
        if (!fresh) return
        Prefs.setFlag(this@XrayVpnService, "vpn_was_on", true)
        VpnStatus.since = SystemClock.elapsedRealtime()
        Traffic.flush(this)
        Traffic.begin()
        VpnStatus.state.value = VpnState.ON
        // белый сервер поднят на Wi-Fi — сразу перепроверяем
        if (server.whitelist && Net.wifi(this)) recheck()
        watchPlace()
        codesJob?.cancel()
        // Each fresh connection replaces the code-watch loop.
        codesJob = scope.launch { CodeWatch.loop(this@XrayVpnService) }
        CodeWatch.sync(this)
    }

    // раз в минуту при включённом экране проверяем туннель;
    // три провала подряд — переключаемся на другой сервер
    private fun watchHealth() {
        // The health loop skips checks while no server is current, the VPN is not ON, or the
        // screen is off.
        healthJob?.cancel()
        healthJob = scope.launch {
            delay(10_000)
            while (true) {
                val cur = current
                if (cur == null || VpnStatus.state.value != VpnState.ON || !getSystemService(
                        PowerManager::class.java).isInteractive) {
                    delay(60_000); continue
                }
                // Probes run at 0 s, 3 s and 8 s. A swap happens only if all three fail and the
                // device is still online, so losing connectivity does not cause swapping.
                if (probe() > 0) { delay(60_000); continue }
                delay(3_000)
                if (probe() > 0) { delay(60_000); continue }
                delay(5_000)
                if (probe() <= 0 && Net.online(this@XrayVpnService)) {
                    // переключиться не удалось — следующая проверка реже
                    if (!swap(cur)) delay(60_000)
                }
                delay(60_000)
            }
        }
    }

    // перебирает живые серверы взамен заглохшего; ни один не ответил —
    // возвращается на прежний. Ошибка — полный перезапуск
    private suspend fun swap(dead: Server): Boolean { return try {
        // Candidates are drawn from the servers allowed on the current network.
        val alive = Health.alive(this, dead, allowed(Servers.load(this), Net.wifi(this)))
        for (next in alive) {
            tunnel.withLock {
                currentCoroutineContext().ensureActive()
                openTunnel(next)
            }
            if (probe() > 0) {
                tunnel.withLock {
                    currentCoroutineContext().ensureActive()
                    announce(next, fresh = false)
                }
                // A notice is sent only if the server actually changed and none was sent in the
                // last ten minutes. It is muted between 23:00 and 09:00 by Ping.hour().
                if (next.id != dead.id &&
                    (toldAt == 0L || SystemClock.elapsedRealtime() - toldAt > 600_000)) {
                    toldAt = SystemClock.elapsedRealtime()
                    val msg = "«${serverTitle(dead.name)}» перестал отвечать. " +
                        "Сейчас работает «${serverTitle(next.name)}», делать ничего не нужно."
                    val hour = Ping.hour()
                    Notifier.show(this, 3005, "VPN перешёл на другой сервер", msg,
                        "vpn", quiet = hour < 9 || hour >= 23)
                }
                return true
            }
        }
        // If no candidate answered, it falls back to the dead server. With no candidates, the
        // tunnel was never touched.
        if (alive.isNotEmpty())
            tunnel.withLock { currentCoroutineContext().ensureActive(); openTunnel(dead) }
        false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any error falls back to a full restart through a start intent.
        runCatching { start(this) }; false
    } }

    // каждые 2 мин сбрасываем счётчик трафика; пинг — при включённом
    // экране или на каждом третьем тике; на каждом третьем тике ещё
    // проверка лимита и быстрая проверка аккаунта
    private fun watchPlace() {
        placeJob?.cancel()
        // Example cycle: tick 0 flushes traffic, pings, checks the limit and runs the quick check.
        // Ticks 1 and 2 flush, and ping only while the screen is on. Each tick is 2 minutes, so a
        // cycle is 6.
        placeJob = scope.launch {
            var tick = 0
            delay(3_000)
            while (true) {
                Traffic.flush(this@XrayVpnService)
                if (tick % 3 == 0 || getSystemService(
                        PowerManager::class.java).isInteractive)
                    runCatching { Ping.send(this@XrayVpnService) }
                // The check uses the value from before the increment.
                if (tick++ % 3 != 0) { delay(120_000); continue }
                if (runCatching { Guard.limited(this@XrayVpnService) }.getOrDefault(false)) {
                    // Once the limit is hit, Guard.block runs and this loop ends for good.
                    Guard.block(this@XrayVpnService); return@launch
                }
                runCatching { Checks.quick(this@XrayVpnService) }
                delay(120_000)
            }
        }
    }

    /**
     * The synchronous part cancels loops and shows OFF at once, while the teardown runs later
     * under the lock. Example: this stop takes my = 5. A start arriving before the coroutine runs
     * makes turn 6, so the new tunnel and foreground state are left alone.
     */
    private fun stopVpn() {
        placeJob?.cancel()
        recheckJob?.cancel()
        healthJob?.cancel()
        codesJob?.cancel()
        Traffic.end(this)
        // номер этой остановки: новый запуск после неё меняет его
        val my = turn.incrementAndGet()
        VpnStatus.state.value = VpnState.OFF
        CodeWatch.sync(this)
        scope.launch {
            tunnel.withLock {
                // туннель уже принадлежит новому запуску — не трогаем
                if (turn.get() != my) return@launch
                active = null
                runCatching { core?.stopLoop() }
                core = null
                runCatching { tun?.close() }
                tun = null
            }
            withContext(Dispatchers.Main) { stopVpnIfCurrent(this@XrayVpnService, my) }
        }
    }

    /**
     * Same as an explicit stop request, because vpn_was_on is cleared too.
     */
    override fun onRevoke() {
        // разрешение на VPN отозвано — не восстанавливаемся
        Prefs.setFlag(this@XrayVpnService, "vpn_was_on", false)
        startJob?.cancel()
        stopVpn()
    }

    override fun onDestroy() {
        // This teardown runs directly, without the mutex. scope.cancel then ends every loop.
        Traffic.end(this)
        runCatching {
            getSystemService(ConnectivityManager::class.java)
                .unregisterNetworkCallback(networkWatcher)
        }
        active = null
        runCatching { core?.stopLoop() }
        runCatching { tun?.close() }
        VpnStatus.state.value = VpnState.OFF
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Called again to update the text. The same id 1 replaces the shown notification.
     */
    private fun startFg(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        // канал создаём один раз
        if (nm.getNotificationChannel(CH) == null) {
            nm.createNotificationChannel(NotificationChannel(
                CH, "VPN", NotificationManager.IMPORTANCE_LOW
            ))
        }
        // Distinct request codes 0 and 1 keep the two pending intents separate.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, XrayVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_tile)
            .setContentTitle("NO-INET VPN")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Отключить", stop).build())
            .build()
        // Android 14+ требует указать тип foreground-сервиса
        if (Build.VERSION.SDK_INT >= 34)
            // The special-use type applies on API 34 and above.
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(1, n)
    }

}
