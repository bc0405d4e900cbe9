/*
 * Checks AppModel's first screen, back-stack navigation, sync throttling and sign-out, moving time
 * through Robolectric's main looper. Each test builds the model as MainActivity does, over a
 * MainScope that stop() cancels. Before each test, clean() signs out and resets Events and the VPN
 * state, so earlier tests leave nothing behind. signedIn() writes tokens straight through
 * saveTokens, with no server call.
 */
package com.garsatro.vpn

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AppModel built as MainActivity builds it: the application context and a main-thread scope. */
@RunWith(RobolectricTestRunner::class)
class AppModelTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val scope = MainScope()
    private val api = Api(ctx)

    private fun model() = AppModel(ctx, scope)
    /**
     * Advances the paused main-looper clock by s seconds and runs whatever became due. This is how
     * delays and throttle windows pass in these tests.
     */
    private fun idle(s: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    private fun signedIn() = api.saveTokens(JSONObject().put("access_token", "a").put("refresh_token", "r"))

    @Before fun clean() { api.logout(); Events.reset(); VpnStatus.state.value = VpnState.OFF }
    @After fun stop() = scope.cancel()

    @Test
    fun firstScreenIsSetupThenLoginWithoutAccountOrLinkElseVpn() {
        assertEquals(Screen.SETUP, model().screen)
        Prefs.setFlag(ctx, Prefs.SETUP, true)
        assertEquals(Screen.LOGIN, model().screen)
        Servers.save(ctx, "https://cabinet.example/sub/x", emptyList())
        assertEquals(Screen.VPN, model().screen)
        Servers.clear(ctx); signedIn()
        assertEquals(Screen.VPN, model().screen)
    }

    @Test
    fun goBackAndHomeKeepTheBackStack() {
        val m = model()
        m.home(Screen.VPN)
        assertFalse(m.back())
        // The repeated CABINET push must not add a second entry. back() then goes DEVICES,
        // CABINET, VPN and refuses after that.
        m.go(Screen.CABINET); m.go(Screen.CABINET); m.go(Screen.DEVICES); m.go(Screen.RENEW)
        assertTrue(m.back()); assertEquals(Screen.DEVICES, m.screen)
        assertTrue(m.back()); assertEquals(Screen.CABINET, m.screen)
        assertTrue(m.back()); assertEquals(Screen.VPN, m.screen)
        assertFalse(m.back()); assertEquals(Screen.VPN, m.screen)
        m.go(Screen.CABINET); m.go(Screen.TOPUP)
        // home() replaces the whole stack, so back() from SUPPORT returns false and the screen
        // stays put.
        m.home(Screen.SUPPORT)
        assertFalse(m.back()); assertEquals(Screen.SUPPORT, m.screen)
        // Ушедшие из навигации экраны, кроме вкладок.
        assertEquals(listOf(Screen.SETUP, Screen.RENEW, Screen.DEVICES, Screen.TOPUP), m.closed)
    }

    @Test
    fun syncRunsOncePerMinuteOrEvery20sOnLiveScreens() = runBlocking {
        Stand.fresh().addAccount("a@b.ru", "password1")
        Prefs.setFlag(ctx, Prefs.SETUP, true)
        val m = model()
        m.cab.emailLogin("a@b.ru", "password1")
        idle(61)
        m.sync(); assertNotNull(m.me)
        m.me = null
        idle(21)
        m.sync(); assertNull(m.me)
        m.go(Screen.CABINET)
        m.sync(); assertEquals("a", m.me?.name)
    }

    @Test
    fun signOutPutsBackTheEnteredKey() {
        Prefs.setFlag(ctx, Prefs.SETUP, true)
        signedIn()
        val m = model()
        // The #Germany fragment of the key is what later shows as the only server name.
        val key = "trojan://secret@de-1.example:443#Germany"
        m.useKey(key) {}
        idle()
        m.go(Screen.CABINET)
        // Signing out while a key is stored keeps key-only mode. The key stays as Servers.manual,
        // its server list stays, and the user lands on VPN with nothing to go back to.
        m.signOut(); idle()
        assertFalse(api.loggedIn)
        assertEquals(key, Servers.manual(ctx))
        assertEquals(listOf("Germany"), m.servers.map { it.name })
        assertTrue(m.keyOnly)
        assertEquals(Screen.VPN, m.screen); assertFalse(m.back())
        // Без ключа — на вход.
        m.removeKey()
        signedIn(); m.home(Screen.CABINET)
        m.signOut(); idle()
        assertEquals(Screen.LOGIN, m.screen)
        assertTrue(m.servers.isEmpty())
    }
}
