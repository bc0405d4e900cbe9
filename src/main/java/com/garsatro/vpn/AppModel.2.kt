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
package com.garsatro.vpn

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppModel(private val ctx: Context) {
    /**
     * MainScope dispatches on the main thread, so coroutines here can write Compose state
     * directly.
     */
    private val scope = MainScope()
    private val api = Api(ctx)
    val cab = Cabinet(api)
    private val prefs: SharedPreferences = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)
    /** Все подписки клиента. */
    private val subs = mutableStateListOf<Sub>()
    val banners = mutableStateListOf<Banner>()

    /** Сессия приложения. Старт запроса запоминает её, а поздний ответ сверяет. */
    private var session = 0

    var topupPrefill: Long? = null
    var status by mutableStateOf<Status?>(null)
    val devicesBySub = SnapshotStateMap<Long, Int>()
    /** Скрытые баннеры; сбрасываются, если приложение пробыло в фоне дольше минуты. */
    private val hidden = mutableSetOf<String>()
    private var leftAt = 0L
    /**
     * Recomputed only when status changes; associateBy keeps the last server for a duplicate key.
     */
    private val statusByKey: Map<String, SrvStatus> by derivedStateOf {
        status?.servers.orEmpty().associateBy { it.key }
    }
    var ticketId by mutableStateOf(0L)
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
            if (isLink) {
                cab.oauthLink(provider, code, carryState)?.let { (l) -> links = l }
            } else {
                val r = cab.oauthLogin(provider, code, carryState)
                // A null result changes screens only when the backend reports a pending second
                // factor.
                if (r == null) {
                    // Бэк требует второй фактор.
                    if (cab.auth2faPending) { factor2 = null; go(Screen.LOGIN2FA) }
                } else {
                    val (s, _) = r; key = s.key; serverId = s.id
                    me = null; ticketId = 0; autostart = true; home(Screen.CABINET); authed()
                }
            }
            oauthBusy = null
        }
    }

    /** Выбранная подписка, а если её нет в списке — первая. */
    fun getSub(): Sub? = subs.firstOrNull { subId?.let { s -> it.id == s } == true } ?: subs.firstOrNull()

    val devicesOf = SnapshotStateMap<Long, Triple<List<Device>, Int, Int>>()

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
        get() = getSub()?.let { devicesBySub[it.id] }

    fun loadDevicesCount(s: Sub? = getSub()) {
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

    var payWaiting by mutableStateOf(false)
    var payPaidText by mutableStateOf<String?>(null)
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

    /**
     * Does nothing when no watch is running. It only refreshes me, and the polling loop still
     * decides when the payment is done.
     */
    fun checkPaymentNow(methodId: String?, before: Long) {
        if (!payWaiting) return
        scope.launch {
            if (methodId != null) runCatching { cab.checkPayment(methodId) }
            val me = runCatching { cab.me() }.getOrNull() ?: return@launch
            this@AppModel.me = me
        }
    }

}
