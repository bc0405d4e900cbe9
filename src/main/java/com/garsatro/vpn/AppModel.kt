/*
 * Holds the whole app's screen state as Compose snapshot state, built at construction from saved
 * preferences and helper objects, and starts the OAuth flow. Property initializers and init blocks
 * run top to bottom, so the starting screen and keyOnly read settings before the second init block
 * can turn a subscription link into a manual key. A coroutine on the given scope rereads the
 * disabled subscriptions whenever Guard.hit changes. The getters detached and usable, and
 * statusByKey, are worked out again from other state when read.
 */
package com.garsatro.vpn

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.net.VpnService
import android.os.SystemClock
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Состояние всего приложения. Compose читает эти поля и перерисовывается сам.
class AppModel(val ctx: Context, private val scope: CoroutineScope) {

    val api = Api(ctx)
    val cab = Cabinet(api)

    /**
     * Picks the first screen once: SETUP until the setup_done flag is set, then LOGIN only when
     * not logged in and no subscription URL is saved, otherwise VPN. For example, a finished setup
     * with no login but a saved URL opens VPN.
     */
    var screen by mutableStateOf(
        when {
            !Prefs.flag(ctx, "setup_done", false) -> Screen.SETUP
            !api.loggedIn && Servers.subUrl(ctx) == null -> Screen.LOGIN
            else -> Screen.VPN
        }
    )

    // Стек ранее открытых экранов.
    private val history = ArrayDeque<Screen>()

    // Кабинет: тариф и баланс.
    var me by mutableStateOf<Me?>(null)

    /**
     * Runs after api and cab exist. It loads the inbox, restores the snow setting with true as its
     * default, and clears the paying flag for every new model.
     */
    init {
        Inbox.load(ctx)
        Season.snow = Prefs.flag(ctx, "snow", true)
        Events.paying = false
        // Скрытые баннеры живут только до перезапуска.
        ctx.getSharedPreferences("app", 0).edit().remove("hidden_banners").apply()
    }

    private var leftAt = 0L
    private var placeAt = 0L
    private var syncAt = 0L
    private var syncs = 0

    var supportDraft: Pair<String, String>? = null

    var newsSlug by mutableStateOf("")

    /** Все подписки клиента. */
    val subs = mutableStateListOf<Sub>()

    // Выбранная подписка; 0 и меньше в настройках значит «не выбрана».
    var subId by mutableStateOf(ctx.getSharedPreferences("app", 0).getLong("sub", 0L).takeIf { it > 0L })

    /**
     * Filled from saved servers once at construction; later changes must go through this list for
     * Compose to see them.
     */
    val servers = mutableStateListOf<Server>().apply { addAll(Servers.load(ctx)) }

    val pings = mutableStateMapOf<String, Long>()

    var selected by mutableStateOf(Servers.selected(ctx))

    var loading by mutableStateOf(false)

    var error by mutableStateOf<String?>(null)

    var toast by mutableStateOf<String?>(null)

    /**
     * True only when a subscription URL is saved and either there is no login, or a manual key
     * exists while Guard.bound returns 0.
     */
    var keyOnly by mutableStateOf(
        Servers.subUrl(ctx) != null &&
            (!api.loggedIn || Servers.manual(ctx) != null && Guard.bound(ctx) == 0L)
    )

    init {
        // Без входа ссылка подписки становится ручным ключом.
        if (!api.loggedIn && Servers.manual(ctx) == null) {
            // An empty URL is skipped, so no empty manual key is stored.
            Servers.subUrl(ctx)?.takeIf { it.isNotEmpty() }?.let {
                Servers.setManual(ctx, it)
                // Binds with 0L, the same value the keyOnly check compares Guard.bound against.
                Guard.bind(ctx, 0L)
            }
        }
    }

    // Отключённые подписки.
    var offSubs by mutableStateOf(Guard.off(ctx))

    /**
     * Worked out from subId and offSubs on each read, so it follows changes to either.
     */
    val detached: Boolean
        get() = subId in offSubs

    var wifi by mutableStateOf(Net.wifi(ctx))

    /**
     * Filters the full list through allowed for the current wifi value on every read; the result
     * is never cached.
     */
    val usable: List<Server>
        get() = allowed(servers, wifi)

    init {
        // Каждое новое срабатывание Guard перечитывает отключённые подписки и серверы.
        scope.launch {
            // The value at launch is kept so that the first collected value, when equal, does not
            // cause an extra reread.
            val start = Guard.hit.value
            Guard.hit.collect(SeenChangeCollector(start, this@AppModel))
        }
    }

    // Всё состояние собрано при создании модели, так что MainActivity может рисовать экраны.
    val ready = true

    var oauthBusy by mutableStateOf<String?>(null)

    var oauthError by mutableStateOf<String?>(null)

    var linkedAt by mutableStateOf(0L)

    val banners = mutableStateListOf<Banner>()

    private val prefs: SharedPreferences = ctx.getSharedPreferences("app", 0)

    var status by mutableStateOf<Status?>(null)

    val devicesBySub = mutableStateMapOf<Long, Int>()

    val devicesOf = mutableStateMapOf<Long, Triple<List<Device>, Int, Int>>()

    var ticketId by mutableStateOf(0L)

    // Статусы серверов по ключу srvKey(имя).
    val statusByKey by derivedStateOf {
        // associateBy keeps the last server when two names give the same srvKey; with no status
        // the map is empty.
        status?.servers?.associateBy { srvKey(it.name) } ?: emptyMap()
    }

    var payWaiting by mutableStateOf(false)

    var payPaidText by mutableStateOf<String?>(null)

    private val keep = setOf(Screen.VPN, Screen.SERVERS, Screen.CABINET, Screen.SUPPORT)

    private val live = setOf(Screen.CABINET, Screen.DEVICES, Screen.RENEW, Screen.TOPUP, Screen.HISTORY, Screen.BUY)

    val renewCache = mutableStateMapOf<Long, RenewOption>()

    // Запускает OAuth-вход (или привязку) и открывает страницу провайдера.
    fun oauthStart(provider: String, link: Boolean = false) {
        // Only one OAuth start runs at a time; oauthBusy holds the provider name while it runs.
        if (oauthBusy != null) return
        oauthBusy = provider
        oauthError = null
        scope.launch {
            try {
                val (url, state) = cab.oauthStart(provider, link)
                // Saves the provider and state for the callback, with a link: prefix when linking:
                // provider "p" with state "s" gives "link:p|s", or "p|s" without linking.
                prefs.edit().putString("oauth", (if (link) "link:" else "") + provider + "|" + state).apply()
                openUrl(ctx, url)
            } catch (e: Exception) {
                oauthError = e.human
            } finally {
                // Cleared even after a failure, so the button can be used again.
                oauthBusy = null
            }
        }
    }

    /*
     * Holds app-wide state that Compose screens observe: subscriptions, banners, device counts, server
     * status and payment progress. Network work goes through Cabinet inside coroutines on a
     * main-thread scope, and the results are written back into snapshot state so the UI recomposes.
     * oauthReturn handles an OAuth deep link by checking it against the provider and state saved in
     * preferences, then finishes either a login or an account link. Device counts save the session
     * value when a request starts and drop replies that arrive after it changes. watchPayment polls
     * the balance until it rises above the amount recorded before payment, or until twenty minutes
     * pass.
     */

    var topupPrefill: Long? = null
    /** Скрытые баннеры; сбрасываются, если приложение пробыло в фоне дольше минуты. */
    private val hidden = mutableSetOf<String>()
    /** Подсказка, с чего пользователь открыл список устройств. */
    var devicesAsk: String? = null

    /** Возврат из OAuth-вкладки по ссылке garsatro://oauth. */
    fun oauthReturn(u: Uri) {
        if (u.scheme != "garsatro" || u.host != "oauth") return
        // В prefs лежит «провайдер|state»; у привязки провайдер с префиксом link:.
        val (who, carryState) = (prefs.getString("oauth", null) ?: return)
            .split("|", limit = 2).let { it[0] to (it.getOrElse(1) { "" }) }
        val isLink = who.startsWith("link:")
        val provider = who.removePrefix("link:")
        // Привязка бывает только после входа, вход — только до него.
        if (isLink != api.loggedIn) return
        // С чужим state возврат не наш.
        if (u.getQueryParameter("state")?.let { it != carryState } == true) return
        // Removing the entry first makes a repeated deep link return early, because the stored
        // value is now null.
        prefs.edit().remove("oauth").apply()
        // Привязка — на экран безопасности, вход — на экран входа.
        if (isLink) {
            if (screen != Screen.SECURITY) {
                home(Screen.CABINET); go(Screen.SECURITY)
            }
        } else if (screen != Screen.LOGIN) {
            home(Screen.LOGIN)
        }
        val code = u.getQueryParameter("code")
        // Провайдер вернул ошибку: отказ или отмену показываем отдельно.
        u.getQueryParameter("error")?.takeIf { it.isNotEmpty() }?.let { err ->
            oauthError = if (Regex("denied|cancel", RegexOption.IGNORE_CASE).containsMatchIn(err))
                "Вход отменён" else "Не получилось войти. Попробуйте ещё раз."
            return
        }
        // A link with no state parameter passed the earlier check, but null never equals
        // carryState, so it ends here as stale.
        if (code.isNullOrEmpty() || u.getQueryParameter("state") != carryState) {
            oauthError = "Вход устарел. Нажмите кнопку входа ещё раз."
            return
        }
        // Обмен кода и вход запустим из корутины. Тут держим экран ждущим.
        oauthBusy = provider; oauthError = null
        scope.launch {
            oauthReturn(isLink, provider, code, carryState, u)
        }
    }

    /** Выбранная подписка, а если её нет в списке — первая. */
    val sub: Sub?
        get() = subs.firstOrNull { subId?.let { s -> it.id == s } == true } ?: subs.firstOrNull()

    /**
     * Always write through here so devicesBySub keeps the count from the Triple's second
     * component.
     */
    fun putDevices(sid: Long, r: Triple<List<Device>, Int, Int>) {
        devicesOf[sid] = r
        devicesBySub[sid] = r.second
    }

    /**
     * Null until a subscription exists and its count has been loaded.
     */
    val devicesUsed: Int?
        get() = sub?.let { devicesBySub[it.id] }

    fun loadDevicesCount(s: Sub? = sub) {
        if (api.loggedIn && s != null) {
            scope.launch {
                val started = session
                val r = runCatching { cab.devices(s.id) }.getOrNull()
                // Ответ из прошлой сессии не применяем.
                if (r != null && started == session) putDevices(s.id, r)
            }
        }
    }

    /** Открыть «Управление устройствами». */
    fun openDevices(ask: String? = null) { devicesAsk = ask; go(Screen.DEVICES) }

    /** Скрыть баннер до перезахода. */
    fun hideBanner(b: Banner) {
        hidden.add(b.id)
        banners.remove(b)
    }

    fun left() {
        leftAt = Events.now()
    }

    fun entered() {
        // A leftAt of 0 means the app has not left yet. Leaving at 100000 and returning at 170000
        // gives 70000 > 60000, which clears the hidden set.
        if (leftAt > 0L && Events.now() - leftAt > 60_000L) hidden.clear()
        loadBanners()
    }

    fun loadBanners() {
        scope.launch {
            // A failed fetch keeps the current banners.
            val list = cab.banners() ?: return@launch
            val fresh = list.filter { !hidden.contains(it.id) }
            // Skipping an identical list avoids a clear and refill that would recompose for
            // nothing.
            if (fresh != banners.toList()) {
                banners.clear()
                banners.addAll(fresh)
            }
        }
    }

    fun statusOf(s: Server): SrvStatus? = statusByKey[s.key]

    internal var payJob: Job? = null
    var payBefore: Long = 0
    var payMethodId: String? = null

    /** Ждёт пополнения до 20 минут: опрашивает баланс, каждый третий раз проверяет платёж. */
    fun watchPayment(methodId: String, before: Long) {
        // Cancelling the previous job ensures only one loop updates payWaiting.
        payJob?.cancel()
        payWaiting = true
        payPaidText = null
        Events.paying = true
        Pay.start(ctx, methodId, before)
        payJob = scope.launch {
            // 1_200_000 ms is twenty minutes.
            val until = System.currentTimeMillis() + 1_200_000
            var tries = 0
            while (System.currentTimeMillis() < until) {
                // The first six polls wait 5 s each, about 30 s in total; later polls wait 10 s.
                delay(if (tries < 6) 5000L else 10000L)
                tries++
                val me = runCatching { cab.me() }.getOrNull() ?: continue
                this@AppModel.me = me
                // Both sides are in kopecks. The increase is the difference from the balance
                // recorded before paying.
                if (me.balanceKop > before) {
                    payWaiting = false
                    Events.paying = false
                    payPaidText = "Баланс пополнен на " + rub(me.balanceKop - before)
                    say(payPaidText!!)
                    refresh()
                    return@launch
                }
                // Runs on tries 3, 6, 9 and so on. Its result is ignored; only the balance decides
                // success.
                if (tries % 3 == 0) runCatching { cab.checkPayment(methodId) }
            }
            payWaiting = false
            Events.paying = false
        }
    }

    /*
     * Handles screen navigation with a back stack, checks for app updates and decides when to show the
     * update prompt, and refreshes data after sign-in or on request. go, back, tab and home all change
     * screen and set direction, and back and home move screens that leave navigation into closed
     * unless keep holds them. checkUpdate, skipUpdate and resumeInstall share update state through
     * prefs and Updater. refresh and refreshAll call load when signed in, and refreshAll keeps the
     * renewing and renewed flags visible for fixed minimum times.
     */

    /**
     * Set to 1 by go, -1 by back and 0 by home, so it records how the last screen change happened.
     */
    var direction = 0
        private set
    val closed: MutableList<Screen> = mutableListOf()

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

    // «Потянуть вниз» на экране VPN; user — обновление по просьбе пользователя.
    fun refreshVpn(user: Boolean) = refresh(user)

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

    /*
     * Keeps the account, its subscriptions and the server list in step with the backend, filling
     * Compose snapshot lists that the UI observes. sync is the throttled periodic entry point and
     * calls load in quiet mode. load fetches the account and subscriptions, picks the current
     * subscription, then decides whether to reload servers. The shared counters session and loads let
     * a load notice that newer work overtook it and drop its results. Because both methods write
     * syncAt, any load also postpones the next sync.
     */

    /**
     * Only non-quiet loads increment this, so a quiet load sees a changed value when a
     * user-started load began after it.
     */
    private var loads = 0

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

    /*
     * Holds Compose-observable state for subscriptions, server lists and the device limit, and keeps a
     * fetched server list consistent with the saved selection and the running VPN. loadServers copies
     * the session counter at its start and checks it again after every suspension point, so a reply
     * that arrives after the session or the current subscription has changed is ignored. On failure it
     * asks places for the subscription's devices to choose between a device-limit state and an error
     * text, and may call dropServers. detach flags a subscription as off and clears the same state
     * when that subscription is current.
     */

    /** Лимит устройств подписки. */
    var deviceLimit: DeviceLimit? by mutableStateOf(null)

    /** Флаг «привязываем устройство». */
    var attaching by mutableStateOf(false)
        private set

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
            if (e is ApiError && e.status == Servers.STALE) return  // на -499 ничего не показываем
            // Узнаём занятость мест по списку устройств текущей подписки.
            val sub = sid?.let { id -> subs.firstOrNull { it.id == id } }
            // places suspends and also records devices, so staleness is checked again right after.
            val existing = sub?.let { places(it) }
            if (isStale()) return
            // 403 без сведений об устройствах считаем исчерпанным лимитом.
            val forbidden = (e is ApiError && e.status == Servers.NO_PLACE)
            // Null means no device data: there is no sid, the subscription is not in subs, or
            // places failed.
            val forbiddenWithoutDeviceData = forbidden && existing == null
            // Телефона среди устройств нет, а все места заняты.
            val localLimitReached = existing != null && !existing.mine &&
                    existing.limit > 0 && existing.used >= existing.limit
            if (forbiddenWithoutDeviceData || localLimitReached) {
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

    /*
     * Links the selected subscription: it clears the subscription's off flag, then a coroutine makes
     * up to three attempts, 1.5 s apart, to get a connection URL and load servers. The attaching flag
     * blocks re-entry until that coroutine ends. Snapshots of session and subId stop the attempts once
     * the selection changes.
     */

    // Подключиться к подписке: связать хосты, загрузить серверы, сбросить «выключено» для этой подписки.
    fun attach() {
        if (attaching) return
        val id = subId ?: return
        // The off flag is cleared before any network work, so it stays cleared even if every
        // attempt fails.
        Guard.setOff(ctx, id, false); offSubs = Guard.off(ctx)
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
                        error = null; say("Готово: этот телефон подключён к подписке"); loadDevicesCount(s); return@launch
                    }
                }
            } finally { attaching = false }
        }
    }

    // устройство освободили: если упирались в лимит устройств — подключаемся заново
    fun afterDeviceFreed() { if (deviceLimit != null) attach() }

    /*
     * Refreshes the account's subscriptions and server list, switches the selected server and
     * subscription, and acts on message taps. Each refresh runs as a coroutine on the given scope and
     * sets the shared loading and error flags. After each suspension it compares a captured copy of
     * session with the current value, so that results from a superseded session are dropped.
     * updateSubscription finds a link and then calls loadServers, pingAll and loadExtras in that
     * order. pick and choose change the selection and restart the tunnel whenever it is not off.
     */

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

    /*
     * Routes push notifications and action names to app screens, switches the active subscription and
     * runs the "repair internet" chain, all inside one shared scope. Screen changes go through home()
     * to reset and go() to open a target. Subscription and repair state live in fields that the UI
     * observes.
     */

    // Открывает сообщение из пуша по его id из инбокса.
    fun openPush(id: String) {
        // An unknown id does nothing. The notification id cancelled below is (hashCode and 0xFFFF)
        // + 6000, so it falls in 6000..71535.
        val m = Inbox.find(ctx, id) ?: return
        // убираем само системное уведомление из шторки — инбокс-запись остаётся
        ctx.getSystemService(NotificationManager::class.java)
            .cancel((id.hashCode() and 0xFFFF) + 6000)
        // служебные пуши (open == "") пометку в инбоксе не получают
        if (m.open.isEmpty()) return openMsg(m)
        // The inbox entry is re-added as a read copy before the message opens.
        Inbox.add(ctx, m.copy(read = true))
        openMsg(m)
    }

    // Переход на экран по названию действия; arg — id тикета или подписки.
    fun openFrom(what: String, arg: Long) {
        // "update" and "vpn" are handled before any login check, so they work for guests too.
        if (what == "update") return checkUpdate(true)
        if (what == "vpn") return home(start)
        // A guest's GUEST action opens the servers screen only for "servers"; every other one
        // opens support.
        if (!api.loggedIn && what in GUEST) {
            return home(if (what == "servers") Screen.SERVERS else Screen.SUPPORT)
        }
        // For guests, every other action except "login" is ignored.
        if (!api.loggedIn) {
            if (what == "login") home(Screen.LOGIN)
            return
        }
        // The cabinet is shown first, and each target then opens from it; an unmatched name leaves
        // the cabinet showing.
        home(Screen.CABINET)
        when (what) {
            "support" -> home(Screen.SUPPORT)
            "ticket" -> { home(Screen.SUPPORT); ticketId = arg; go(Screen.TICKET) }
            "friends" -> go(Screen.FRIENDS)
            "buy" -> go(Screen.BUY)
            "topup" -> go(Screen.TOPUP)
            "promo" -> go(Screen.PROMO)
            "devices" -> { if (arg > 0) useSub(arg); go(Screen.DEVICES) }
            "gift" -> go(Screen.GIFT)
            "renew" -> { if (arg > 0) useSub(arg); go(Screen.RENEW) }
            "settings" -> go(Screen.SETTINGS)
            "security" -> go(Screen.SECURITY)
            "news" -> go(Screen.NEWS)
            "servers" -> home(Screen.SERVERS)
        }
    }

    fun pickSub(id: Long) {
        subId = id
        deviceLimit = null
        error = null
        ctx.getSharedPreferences("app", 0).edit().putLong("sub", id).apply()
        val s = sub ?: return
        loadDevicesCount(s)
        Servers.cancelLoads()
        if (detached) return detach(id)
        scope.launch {
            pickSub(s)
            // subId == id skips detaching if another subscription was picked while the request
            // ran.
            if (detached && subId == id) detach(id)
        }
    }
    // Цепочка «Починить интернет». Итог — человеческий текст для экрана.
    var repairing by mutableStateOf(false)
        private set
    var repairOk by mutableStateOf<Boolean?>(null)
    var repairText by mutableStateOf("")
        private set
    fun repair(connect: () -> Unit) {
        if (repairing) return
        repairing = true; repairOk = null
        repairText = "Проверяем интернет…"
        scope.launch {
            // Cancellation is rethrown so the coroutine still stops; any other exception becomes
            // false with readable text.
            val r = try { fix(connect) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { false to e.human }
            finally { repairing = false }
            repairOk = r.first; repairText = r.second
        }
    }

    /*
     * Runs a one-tap repair that checks preconditions, reloads the server list, tests reachability and
     * brings the tunnel up, retrying once. fix(connect) reads state kept elsewhere in AppModel
     * (session, servers, usable, selected, deviceLimit, error), so what loadServers leaves behind
     * decides which early return fires. Progress text is set in repairText before each slow
     * step. Every path returns a pair of a success flag and a message for the user.
     */

    // one-tap repair: refresh the servers, keep the current pick if it still responds,
    // otherwise switch to one of the best-ranked servers that respond, then connect
    // and check that traffic passes through the tunnel
    private suspend fun fix(connect: () -> Unit): Pair<Boolean, String> {
        val s0 = session
        if (!Net.online(ctx))
            return false to "На телефоне нет интернета. Включите Wi-Fi или мобильный интернет и попробуйте снова."
        if (detached)
            return false to "Этот телефон отвязан от подписки. Подключите его на экране VPN."
        repairText = "Обновляем серверы…"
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
        repairText = "Ищем рабочий сервер…"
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
            if (!currentOk) { selectAuto() }
        }
        repairText = "Подключаем VPN…"
        // Success needs both up() returning true and a positive tunnel probe.
        if (!up(connect) || XrayVpnService.probe() <= 0)
            // the current server passed the check but the tunnel fails — one more try with auto-select
            if (currentOk && VpnStatus.error.value == null) {
                selectAuto(); repairText = "Пробуем другой сервер…"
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

    /*
     * Holds the app's observable state and drives the VPN, running its work on a main-thread scope
     * whose SupervisorJob keeps one failed task from cancelling the rest. Removing a key or signing
     * out raises a session counter, which marks work started before that point as stale. Signing out
     * clears all account state but puts back a manually entered key, so the user still gets to the VPN
     * screen.
     */

    var newsCache: List<News>? = null
    var ticketsCache: List<Ticket>? = null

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
        Prefs.setSplitApps(ctx, Prefs.EXCEPT, Prefs.splitApps(ctx, Prefs.EXCEPT) + pkgs)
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
            try { Xray.measure(ctx, list) { key, ms -> scope.launch { recordPing(key, ms) } } }
            finally { if (pingJob == null || pingJob == coroutineContext[Job]) pinging = false }
        }
    }
    fun useKey(text: String, done: (String?) -> Unit) {
        val key = text.trim()
        val gen = session
        scope.launch { useKey(key, gen, done) }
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
