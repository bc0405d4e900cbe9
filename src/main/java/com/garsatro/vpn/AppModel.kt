/*
 * Holds the whole app's screen state as Compose snapshot state, built at construction from saved
 * preferences and helper objects, and starts the OAuth flow. Property initializers and init blocks
 * run top to bottom, so the starting screen and keyOnly read settings before the second init block
 * can turn a subscription link into a manual key. A coroutine on the given scope rereads the
 * disabled subscriptions whenever Guard.hit changes. The getters detached and usable, and
 * statusByKey, are worked out again from other state when read.
 */
package com.garsatro.vpn

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Состояние всего приложения. Compose читает эти поля и перерисовывается сам.
class AppModel(private val ctx: Context, private val scope: CoroutineScope) {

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

    private var direction = 0

    private var installPending = false

    private var devicesAsk: String? = null
    private var leftAt = 0L
    private var loads = 0
    private var payBefore = 0L
    private var payMethodId: String? = null
    private var placeAt = 0L
    private var session = 0
    private var syncAt = 0L
    private var syncs = 0
    private var updateCheckedAt = 0L

    var supportDraft: Pair<String, String>? = null

    var newsSlug by mutableStateOf("")

    private var newsCache: List<News>? = null

    private var ticketsCache: List<Ticket>? = null

    private var topupPrefill: Long? = null

    private var pingJob: Job? = null

    private var payJob: Job? = null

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
    private var offSubs by mutableStateOf(Guard.off(ctx))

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
        // Каждое новое срабатывание Guard перечитывает отключённые подписки.
        scope.launch {
            // The value at launch is kept so that the first collected value, when equal, does not
            // cause an extra reread.
            val start = Guard.hit.value
            Guard.hit.collect {
                if (it != start) offSubs = Guard.off(ctx)
            }
        }
    }

    var oauthBusy by mutableStateOf<String?>(null)

    var oauthError by mutableStateOf<String?>(null)

    var linkedAt by mutableStateOf(0L)

    val banners = mutableStateListOf<Banner>()

    private val prefs: SharedPreferences = ctx.getSharedPreferences("app", 0)

    var status by mutableStateOf<Status?>(null)

    val devicesBySub = mutableStateMapOf<Long, Int>()

    val devicesOf = mutableStateMapOf<Long, Triple<List<Device>, Int, Int>>()

    var ticketId by mutableStateOf(0L)

    private val hidden = mutableSetOf<String>()

    // Статусы серверов по ключу srvKey(имя).
    val statusByKey by derivedStateOf {
        // associateBy keeps the last server when two names give the same srvKey; with no status
        // the map is empty.
        status?.servers?.associateBy { srvKey(it.name) } ?: emptyMap()
    }

    var payWaiting by mutableStateOf(false)

    var payPaidText by mutableStateOf<String?>(null)

    private val closed = mutableListOf<Screen>()

    private val keep = setOf(Screen.VPN, Screen.SERVERS, Screen.CABINET, Screen.SUPPORT)

    var tops by mutableStateOf(0)

    var update by mutableStateOf<String?>(null)

    var updateShown by mutableStateOf(false)

    var updateProgress by mutableStateOf<Float?>(null)

    var updateError by mutableStateOf<String?>(null)

    var updateReady by mutableStateOf(false)

    var renewing by mutableStateOf(false)

    var renewed by mutableStateOf(false)

    private val live = setOf(Screen.CABINET, Screen.DEVICES, Screen.RENEW, Screen.TOPUP, Screen.HISTORY, Screen.BUY)

    var deviceLimit by mutableStateOf<Int?>(null)

    var attaching by mutableStateOf(false)

    var repairing by mutableStateOf(false)

    var repairOk by mutableStateOf<Boolean?>(null)

    var repairText by mutableStateOf("")

    var newApps by mutableStateOf(emptyList<String>())

    var pinging by mutableStateOf(false)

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
}
