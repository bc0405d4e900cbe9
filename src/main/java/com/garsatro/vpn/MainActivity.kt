/*
 * Hosts the whole Compose UI in one activity that owns an AppModel, feeds it launch intents and
 * starts the VPN through the system consent flow. Three result launchers handle VPN consent, the
 * notification permission and a second VPN consent request from setup, and report outcomes through
 * VpnStatus.error or NotifyState. onStart and onStop pair the default-network callback with
 * model.entered and model.left, so model.wifi is kept current only while the activity is visible.
 * onCreate must assign the model before any of these callbacks or the composition read it.
 */
package com.garsatro.vpn

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate, which runs before onStart, so the network callback and the composition
     * always find it set.
     */
    lateinit var model: AppModel

    private val vpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // On consent the service is started, and an exception from that start becomes the
            // NO_VPN message. A refusal sets the no-permission message instead.
            if (it.resultCode == RESULT_OK) runCatching { XrayVpnService.start(this) }
                .onFailure { VpnStatus.error.value = NO_VPN }
            else VpnStatus.error.value = "Без разрешения Android не даст включить VPN"
        }

    // запрос уведомлений запущен вручную с экрана настройки
    private var notifByHand = false
    /**
     * The fallback to NotifyState.askAllowed runs only for a manual request that was denied on API
     * 33+ when the system will no longer show a rationale. In that case the runtime dialog cannot
     * appear again.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted && notifByHand && Build.VERSION.SDK_INT >= 33
                && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            ) NotifyState.askAllowed(this)
            // Reset after every result, so the automatic request from onCreate never takes the
            // fallback path.
            notifByHand = false
        }

    /**
     * The result is ignored; only the system consent dialog is wanted from the setup screen.
     */
    private val vpnAllow = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}

    private val netWatch = object : ConnectivityManager.NetworkCallback() {
        // ConnectivityManager delivers callbacks on a background thread, so the write to
        // model.wifi is posted to the UI thread.
        private fun upd() = runOnUiThread { model.wifi = Net.wifi(this@MainActivity) }
        override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) = upd()
        override fun onLost(n: Network) = upd()
    }

    // системный масштаб шрифта ограничиваем значением ×1,3
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Only larger scales are lowered: 1.5 becomes 1.3, while 1.2 is left as is. The override
        // has to be applied here, before resources are first used. Compose content is capped
        // further, to 1, inside setContent.
        if (base.resources.configuration.fontScale > 1.3f) {
            val cfg = Configuration()
            cfg.fontScale = 1.3f
            applyOverrideConfiguration(cfg)
        }
    }

    /**
     * Below API 33, or when posting is already allowed, the runtime request is skipped and the
     * code goes straight to NotifyState.askAllowed.
     */
    private fun askNotify() {
        if (Build.VERSION.SDK_INT >= 33 && !Notifier.canPost(this)) {
            notifByHand = true
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else NotifyState.askAllowed(this)
    }

    /**
     * VpnService.prepare returns null when consent was already given, so the service starts at
     * once. Any exception from prepare or start is shown as NO_VPN.
     */
    private fun connect() {
        VpnStatus.error.value = null
        runCatching {
            val intent = VpnService.prepare(this)
            if (intent != null) vpnPermission.launch(intent) else XrayVpnService.start(this)
        }.onFailure { VpnStatus.error.value = NO_VPN }
    }

    /**
     * Reads the "open" extra with an optional long "arg" (default 0), a "push" extra, a data URI
     * passed to oauthReturn and a "connect" flag. The flag is removed before it acts, so the same
     * intent cannot connect twice. It connects only when the VPN is OFF and at least one server is
     * known.
     */
    private fun openFrom(i: Intent) {
        val which = i.getStringExtra("open")
        if (which != null) model.openFrom(which, i.getLongExtra("arg", 0))
        val push = i.getStringExtra("push")
        if (push != null) model.openPush(push)
        val ret = i.data
        if (ret != null) model.oauthReturn(ret)
        if (i.getBooleanExtra(CONNECT, false)) {
            i.removeExtra(CONNECT)
            if (VpnStatus.state.value == VpnState.OFF && model.servers.isNotEmpty()) {
                model.home(Screen.VPN)
                connect()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openFrom(intent)
    }

    private val cm get() = getSystemService(ConnectivityManager::class.java)

    override fun onStart() {
        super.onStart()
        Notifier.visible = true
        model.wifi = Net.wifi(this)
        // Registration and unregistration are wrapped so a failed register and the unregister that
        // follows it do not crash the activity.
        runCatching { cm.registerDefaultNetworkCallback(netWatch) }
        model.entered()
        CodeWatch.sync(this)
    }

    override fun onStop() {
        Notifier.visible = false
        Codes.left(this)
        runCatching { cm.unregisterNetworkCallback(netWatch) }
        model.left()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // прозрачные системные панели в тёмном стиле
        val style = SystemBarStyle.dark(Color.TRANSPARENT)
        enableEdgeToEdge(style, style)
        val crashTrap = CoroutineExceptionHandler { _, t ->
            Log.e("GarsaTro", "краш модуля", t)
            runOnUiThread {
                android.widget.Toast.makeText(this, "Сбой: ${t.javaClass.simpleName}", android.widget.Toast.LENGTH_LONG).show()
            }
            runOnUiThread(CrashRecoveryRunnable(this))
        }
        // The scope uses lifecycleScope's context, so model coroutines are cancelled with the
        // activity. Uncaught failures are logged, shown as a toast and clear the loading state (the
        // model asks the user to try again) rather than being thrown.
        model = AppModel(applicationContext, CoroutineScope(lifecycleScope.coroutineContext + crashTrap))
        // после пройденной настройки сразу просим разрешение на уведомления
        if (Build.VERSION.SDK_INT >= 33 && Prefs.flag(this, "setup_done", false)) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        model.checkUpdate()
        Notifier.schedule(this)
        // Skipped on recreation and on relaunch from recents, so a stale launching intent is not
        // replayed.
        if (savedInstanceState == null && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) openFrom(intent)
        lifecycleScope.launch {
            // These three collectors run only while the activity is STARTED. Each VPN state change
            // refreshes model.wifi and reschedules the Notifier, and any non-null error jumps to
            // the VPN screen.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                VpnStatus.state.collect { model.wifi = Net.wifi(this@MainActivity) }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                VpnStatus.error.collect { e -> if (e != null) model.home(Screen.VPN) }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                VpnStatus.state.collect { Notifier.schedule(this@MainActivity) }
            }
        }
        setContent {
            GarsaTroTheme {
                // масштаб шрифта в интерфейсе не выше ×1
                val base = androidx.compose.ui.platform.LocalDensity.current
                // Caps the Compose font scale at 1, so 1.3 becomes 1 and 0.85 is kept. The key on
                // base recomputes the value when the density changes.
                val capped = remember(base) {
                    androidx.compose.ui.unit.Density(
                        density = base.density,
                        fontScale = minOf(base.fontScale, 1f),
                    )
                }
                CompositionLocalProvider(androidx.compose.ui.platform.LocalDensity provides capped) {
                    Surface(Modifier.fillMaxSize(), color = WindowColors.BG) {
                        // Nothing is drawn until the model reports ready. The shell handles back.
                        if (model.ready) remember { MainActivityContent(this) }.Content()
                    }
                }
            }
        }
    }

    @Composable
    fun Content(model: AppModel, screen: Screen) {
        when (screen) {
            Screen.LOGIN -> LoginScreen(model)
            Screen.KEY -> KeyScreen(model)
            // Remembering the function reference gives the screen the same object on every
            // recomposition instead of a new one each time.
            Screen.VPN -> VpnScreen(model, remember(this) { ::connect })
            Screen.SERVERS -> ServersScreen(model)
            Screen.CABINET -> CabinetScreen(model)
            Screen.TOPUP -> TopUpScreen(model)
            Screen.RENEW -> RenewScreen(model)
            Screen.DEVICES -> DevicesScreen(model)
            Screen.HISTORY -> HistoryScreen(model)
            Screen.PROMO -> PromoScreen(model)
            Screen.SUPPORT -> SupportScreen(model)
            Screen.TICKET -> TicketScreen(model)
            Screen.BUY -> BuyScreen(model)
            Screen.GIFT -> GiftScreen(model)
            Screen.FRIENDS -> FriendsScreen(model)
            Screen.LOYALTY -> LoyaltyScreen(model)
            Screen.SECURITY -> SecurityScreen(model)
            Screen.NEWS -> NewsScreen(model)
            Screen.ARTICLE -> ArticleScreen(model)
            Screen.INBOX -> InboxScreen(model)
            Screen.HELP -> HelpScreen(model)
            Screen.DIAG -> DiagScreen(model, remember(this) { ::connect })
            Screen.SETTINGS -> SettingsScreen(model)
            Screen.APPS -> AppsScreen(model)
            Screen.YEAR -> YearScreen(model)
            // Setup's consent intent goes through vpnAllow, and a failure to launch it is
            // swallowed.
            Screen.SETUP -> SetupScreen(
                model,
                askVpn = remember<(Intent) -> Unit>(this) { { i -> runCatching { vpnAllow.launch(i) } } },
                askNotify = remember(this) { ::askNotify },
            )
        }
    }

    override fun onResume() {
        super.onResume()
        if (::model.isInitialized) {
            model.resumeInstall()
            model.checkUpdate()
            model.findNewApps()
        }
        // refresh runs whether or not the user is logged in. A pending payment is checked only for
        // a logged-in user, with the stored method id and payBefore.
        if (::model.isInitialized && !model.api.loggedIn) model.refresh()
        if (::model.isInitialized && model.api.loggedIn) {
            model.refresh()
            if (model.payWaiting) lifecycleScope.launch { model.checkPaymentNow(model.payMethodId, model.payBefore) }
        }
    }

    companion object {
        /**
         * Same key as the boolean extra that openFrom reads to trigger a connect.
         */
        const val CONNECT = "connect"

        private const val NO_VPN = "Android не дал включить VPN. Попробуйте ещё раз."
    }
}
