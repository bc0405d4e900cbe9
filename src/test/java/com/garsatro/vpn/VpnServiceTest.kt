package com.garsatro.vpn

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import cabinet.Store
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

private val app: Application get() = ApplicationProvider.getApplicationContext()

/** An account with a paid month whose servers the app has fetched, as after entering its key. */
fun keyServers(st: Store): List<Server> {
    val s = st.grant(st.addAccount("vpn@garsatro.ru", "password1"), st.tariffs[0], 30, 3)
    return runBlocking { Servers.fetch(app, s.url) }
}

/** Runs the main looper until [what] holds, the app's own threads going on meanwhile. */
fun waitFor(ms: Long = 15_000, what: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!what()) {
        check(System.currentTimeMillis() < end) { "timed out: ${VpnStatus.state.value} ${VpnStatus.error.value}" }
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
    }
}

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    @get:Rule(order = 0) val work = WorkInit()
    // Часы Compose у теста: бесконечная анимация экрана VPN не держит главный поток.
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private lateinit var servers: List<Server>
    private var svc: ServiceController<XrayVpnService>? = null

    @Before fun fresh() {
        servers = keyServers(resetApp(app))
        ShadowVpnService.setPrepareResult(null) // согласие на VPN уже дано
    }

    @After fun end() { svc?.destroy() }

    /** The system's part: the start request the app sent reaches the service. */
    private fun run(): XrayVpnService {
        svc = startRequested<XrayVpnService>()!!
        return svc!!.get()
    }

    @Test
    fun connectsToALiveServerAndTheNotificationStopsIt() {
        XrayVpnService.start(app)
        val s = run()
        waitFor { VpnStatus.state.value == VpnState.ON }
        val name = VpnStatus.serverName.value!!
        assertTrue(name, name in servers.filter { !it.name.contains("Швеция") }.map { it.name })
        val n = shadowOf(s).lastForegroundNotification
        assertEquals("Подключено · ${serverTitle(name)}", n.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(Prefs.flag(app, Prefs.WAS_ON, false))

        n.actions.single { it.title == "Отключить" }.actionIntent.send()
        svc!!.withIntent(nextStart<XrayVpnService>()!!).startCommand(0, 2)
        assertEquals(VpnState.OFF, VpnStatus.state.value)
        waitFor { shadowOf(s).isStoppedBySelf }
        assertTrue(shadowOf(s).isForegroundStopped)
        assertNull(XrayVpnService.active)
        assertFalse(Prefs.flag(app, Prefs.WAS_ON, true))
    }

    @Test
    fun autoSkipsAServerThatStoppedAnswering() {
        // Прошлый замер в этой сети: «Швеция» быстрее всех, а теперь она не отвечает.
        val dead = servers.single { it.name.contains("Швеция") }
        Xray.cacheNet = Xray.net(app)
        servers.forEach { Xray.remember(it.id, if (it === dead) 1 else 50) }
        XrayVpnService.start(app)
        run()
        waitFor { VpnStatus.state.value == VpnState.ON }
        assertNotEquals(dead.name, VpnStatus.serverName.value)
        assertEquals(-1L, Xray.cache[dead.id])
    }

    @Test
    fun aConnectIntentConnectsOnce() {
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra(MainActivity.CONNECT, true)).use { sc ->
            assertNotNull(nextStart<XrayVpnService>())
            assertEquals(VpnState.CONNECTING, VpnStatus.state.value)
            sc.onActivity { a ->
                assertEquals(Screen.VPN, a.model.screen)
                // VPN снова выключен, а то же намерение приходит ещё раз: второго запуска нет.
                VpnStatus.state.value = VpnState.OFF
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, a.intent)
            }
            assertNull(nextStart<XrayVpnService>())
        }
    }
}
