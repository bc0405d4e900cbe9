/*
 * Exercises Api's handling of failed authenticated calls against the store from Stand.fresh(). It
 * covers three cases: one refresh and retry on an expired token, a single sign-out when the
 * refresh is refused, and failover to the backup host on a bad gateway. Every test starts from
 * signIn, which leaves Api holding an access token that expired when it was issued, so the first
 * me() call has to refresh before it can succeed.
 */
package com.garsatro.vpn

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val api = Api(ctx)
    private val st = Stand.fresh()

    /** Signs in through the app's own call; the access token it gets has already expired. */
    @Before fun signIn() = runBlocking {
        api.logout(); Notifier.visible = false
        st.addAccount("a@b.ru", "password1")
        // A TTL of 0 makes the token from the next login expired at once. It is set back to 900
        // right after, so tokens issued by the refresh stay valid.
        st.accessTtlSeconds = 0
        Cabinet(api).emailLogin("a@b.ru", "password1")
        st.accessTtlSeconds = 900
    }

    private fun me() = runBlocking { api.obj("GET", "/auth/me") }
    /**
     * Wraps me() to return its failure. The cast throws if the call succeeds or fails with another
     * exception type, so the test stops at that point.
     */
    private fun fails() = runCatching { me() }.exceptionOrNull() as ApiError

    @Test
    fun expiredTokenIsRefreshedOnceThenTheCallRetried() {
        val old = api.refreshToken
        assertEquals("a@b.ru", me().str("email"))
        assertNotEquals(old, api.refreshToken)
        assertTrue(api.loggedIn)
        // Новый токен тоже просрочен: второй 401 — выход, без нового обновления.
        st.accessTtlSeconds = 0
        st.tokens.clear()
        assertEquals(401, fails().status)
        assertFalse(api.loggedIn)
    }

    @Test
    fun refusedRefreshSignsOutOnce() {
        // Every session's refresh value is replaced, so the refresh call is refused. The test
        // expects a 401, a signed-out Api and an l3011 inbox item.
        st.sessions.forEach { it.refresh = "revoked" }
        assertEquals(401, fails().status)
        assertFalse(api.loggedIn)
        assertNotNull(Inbox.find(ctx, "l3011"))
        // Уже вышли: следующий 401 не повторяет выход и извещение.
        Inbox.remove(ctx, "l3011")
        assertEquals(401, fails().status)
        assertNull(Inbox.find(ctx, "l3011"))
    }

    @Test
    fun badGatewayFallsOverToBackupWithTheToken() {
        // Only the main host is broken, yet the email still comes back, so the request and its
        // token reached cabinet-backup.example.
        st.brokenHosts.add("cabinet.example")
        assertEquals("a@b.ru", me().str("email"))
        st.brokenHosts.add("cabinet-backup.example")
        // With both hosts broken the 502 reaches the caller. loggedIn stays true, so a gateway
        // failure does not sign the user out.
        assertEquals(502, fails().status)
        assertTrue(api.loggedIn)
    }
}
