/*
 * Covers the app shell: first start on setup with an update offered, tab switching and back
 * navigation, the login-code dialog, and that every screen opens without a logged crash. Prestart
 * resets app state before each activity launch. Tests prepare the cabinet store and sign in first,
 * then call restart, which marks setup done and recreates the activity so it reads what was
 * prepared.
 */
package com.garsatro.vpn

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import cabinet.Account
import cabinet.Store
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

private val ctx: Application get() = ApplicationProvider.getApplicationContext()

/** Before the activity starts: the app reset (a fresh stand-in, nobody signed in, the VPN off), then [more]. */
class Prestart(private val more: (Context) -> Unit = {}) : ExternalResource() {
    // The reset runs first, so more sees a fresh store and a signed-out app.
    override fun before() { resetApp(ctx); more(ctx) }
}

/** An account with a paid month; [key] also fetches its subscription link, as an entered key does. */
fun paidAccount(st: Store, key: Boolean = false): Account {
    val a = st.addAccount("shell@garsatro.ru", "password1")
    val s = st.grant(a, st.tariffs[0], 30, 3)
    // runBlocking waits for the fetch, so the subscription's servers are stored before the caller
    // restarts the activity.
    if (key) runBlocking { Servers.fetch(ctx, s.url) }
    return a
}

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule(order = 0) val work = WorkInit()
    @get:Rule(order = 1) val pre = Prestart()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private val model get() = rule.activity.model
    private var svc: ServiceController<*>? = null

    @After fun stop() { svc?.destroy() }

    /** The app opened again with what the preferences now hold. */
    private fun restart() {
        Prefs.setFlag(ctx, Prefs.SETUP, true)
        // The SETUP flag is written before the activity is recreated, so the new model reads it
        // instead of opening on setup.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    /**
     * Requires an exact, selectable match, so a tab is chosen over other text that merely contains
     * the label, such as "Не работает VPN?".
     */
    private fun tab(label: String) = rule.onNode(hasText(label, substring = false) and isSelectable()).performClick()

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun startsOnSetupWithTheUpdateOffered() {
        rule.waitText("Пропустить")
        assertEquals(Screen.SETUP, model.screen)
        rule.waitText("Доступна версия 1.0.23")
        rule.onNodeWithText("Позже").performClick()
        rule.waitUntil(5_000) { !model.updateShown }
    }

    @Test
    fun tabsSwitchAndBackWalksTheStackThenLeaves() {
        paidAccount(Stand.server.store, key = true)
        restart()
        assertEquals(Screen.VPN, model.screen)
        for ((label, s) in listOf("Серверы" to Screen.SERVERS, "Кабинет" to Screen.CABINET, "VPN" to Screen.VPN, "Поддержка" to Screen.SUPPORT)) {
            tab(label); rule.waitForIdle()
            assertEquals(label, s, model.screen)
        }
        rule.onNodeWithText("Не работает VPN?").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(Screen.DIAG, model.screen)
        // Back from DIAG returns to SUPPORT, then to VPN. One more back on VPN moves the task to
        // the back instead of finishing the activity.
        back(); rule.waitForIdle()
        assertEquals(Screen.SUPPORT, model.screen)
        back(); rule.waitForIdle()
        assertEquals(Screen.VPN, model.screen)
        assertFalse(shadowOf(rule.activity).isTaskMovedToBack)
        back(); rule.waitForIdle()
        assertTrue(shadowOf(rule.activity).isTaskMovedToBack)
        assertFalse(rule.activity.isFinishing)
    }

    @Test
    fun codeDialogCopiesAndSaysSoInAToast() {
        val a = Stand.server.store.addAccount("codes@garsatro.ru", "password1")
        apiSignIn(a)
        restart()
        // «Всегда на связи»: приложение само просит службу, которая слушает коды.
        svc = startRequested<CodeService>()!!
        // The code service registers this phone with the account, and a code can only be added
        // once a phone exists.
        rule.waitUntil(15_000) { a.phones.isNotEmpty() }
        a.phones.values.single().codes.add(JSONObject().put("id", "c1").put("code", "482913").put("from", "Chrome")
            .put("until", Instant.now().epochSecond + 600))
        rule.waitText("482 913")
        rule.onNodeWithText("Скопировать").performClick()
        rule.waitToast("Код скопирован", ms = 5_000)
        // After copying, both the dialog's code and the model's toast field are cleared; the toast
        // itself is checked through ShadowToast.
        assertEquals(null, Codes.shown.value)
        assertEquals(null, model.toast)
    }

    @Test
    fun everyRoutedScreenOpens() {
        apiSignIn(paidAccount(Stand.server.store))
        restart()
        for (s in Screen.entries) {
            rule.runOnUiThread { model.screen = s }
            rule.waitForIdle()
        }
        // Any throwable logged under the app's tag while switching screens counts as a crash, and
        // the failure message lists them.
        val crashes = ShadowLog.getLogsForTag("GarsaTro").filter { it.throwable != null }
        assertTrue(crashes.joinToString { "${it.msg}: ${it.throwable}" }, crashes.isEmpty())
    }
}
