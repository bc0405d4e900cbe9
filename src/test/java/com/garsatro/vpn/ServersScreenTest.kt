package com.garsatro.vpn

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import cabinet.CabinetServer
import cabinet.Store
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * What the app reads at its start, set before the activity as earlier runs would leave it: a fresh
 * stand-in, setup done, mobile data, the offered update put off for today, nobody signed in, the
 * tunnel off; then [init] (a kept subscription link, a session, …). What it changes in the shared
 * stand-in server goes back after the test.
 */
class Start(private val init: Start.() -> Unit = {}) : ExternalResource() {
    lateinit var store: Store
    private val undo = mutableListOf<() -> Unit>()
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    override fun before() {
        store = resetApp(ctx)
        Net.fake = false; Inbox.load(ctx)
        ctx.getSharedPreferences("app", 0).edit().putBoolean(Prefs.SETUP, true)
            .putInt("skip_update", CabinetServer.UPDATE_CODE).putLong("skip_at", System.currentTimeMillis()).apply()
        init()
    }
    override fun after() { undo.forEach { it() }; Net.fake = null }

    /** A subscription of the stand-in; tariff 3 (LTE) adds the two whitelist servers. */
    fun sub(tariff: Int = 1, days: Int = 30, a: cabinet.Account = store.addAccount("u${store.next()}@t.ru", "password1")) =
        store.grant(a, store.tariffs[tariff - 1], days, 3)
    /** The phone keeps a subscription link, as a key used earlier leaves it. */
    fun keep(s: cabinet.Sub) = ctx.getSharedPreferences("servers", 0).edit().putString("url", s.url).apply()
    /** The node stops answering: the links give a port where nobody listens. */
    fun dead(n: cabinet.Node) { val p = n.port; n.port = java.net.ServerSocket(0).use { it.localPort }; undo += { n.port = p } }
}

/**
 * Waits for the app's state as a phone would: Robolectric runs the main thread's queue only when
 * asked and its clock stands still, so each look runs the queue with 50 ms more on the clock.
 */
fun AndroidComposeTestRule<*, *>.waitFor(ms: Long = 15_000, cond: () -> Boolean) =
    waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cond() }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ServersScreenTest {
    private lateinit var kept: cabinet.Sub
    @get:Rule(order = 0) val work = WorkInit()
    @get:Rule(order = 1) val start = Start { kept = sub(3); keep(kept); dead(Stand.server.nodes[0]) }   // Нидерланды не отвечают
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    private val model get() = rule.activity.model

    private fun openServers() {
        rule.onNodeWithText("Серверы").performClick()
        rule.waitText("Москва")
    }

    @Test
    fun listShowsTheSubscriptionsServersAndATapPicksOne() {
        openServers()
        for (n in listOf("Нидерланды", "Германия", "Финляндия", "Польша", "Швеция", "LTE Москва"))
            rule.onNodeWithText(n).assertExists()
        rule.onNodeWithText("Германия").performClick()
        rule.waitForIdle()
        val de = model.servers.single { it.name.contains("Германия") }
        assertEquals(de.id, model.selected)
        assertEquals(de.id, Servers.selected(start.ctx))
        rule.onNodeWithText("Авто-выбор").performClick()
        rule.waitForIdle()
        assertEquals("", model.selected)
    }

    @Test
    fun pingAllFillsTheDelaysAndSortPutsTheFastestFirst() {
        openServers()
        rule.onNodeWithText("Отклик").performClick()
        rule.waitFor { !model.pinging && model.pings.size == 7 }
        // там, где никто не слушает порт, -1 и «нет ответа»; остальные отвечают
        val dead = model.servers.filter { it.name.contains("Швеция") || it.name.contains("Нидерланды") }
        assertEquals(listOf(-1L, -1L), dead.map { model.pings[it.id] })
        assertTrue(model.servers.filter { it !in dead }.all { (model.pings[it.id] ?: 0) > 0 })
        rule.waitText("5 из 7 отвечают")
        assertEquals(2, rule.onAllNodesWithText("нет ответа").fetchSemanticsNodes().size)
        rule.onNodeWithText("По скорости").performClick()
        // ответившие по возрастанию отклика, без ответа — в конце: Нидерланды уходят из начала списка
        val normal = model.servers.filter { !it.whitelist }.sortedBy { model.pings[it.id]!!.takeIf { p -> p > 0 } ?: Long.MAX_VALUE }
        val tops = normal.map { s -> rule.onNodeWithText(serverTitle(s.name)).fetchSemanticsNode().positionInRoot.y }
        assertEquals(tops.sorted(), tops)
    }

    @Test
    fun whitelistFilterHidesTheNormalSection() {
        openServers()
        rule.onNodeWithText("Белые списки").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Германия").assertDoesNotExist()
        rule.onNodeWithText("LTE Москва").assertExists()
        rule.onNodeWithText("Обычные").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("LTE Москва").assertDoesNotExist()
        rule.onNodeWithText("Германия").assertExists()
    }

    @Test
    fun updateSubscriptionFetchesTheLinkAgain() {
        openServers()
        kept.tariff = start.store.tariffs[0]   // тариф без LTE: серверов белых списков в ссылке больше нет
        rule.onNodeWithText("Обновить подписку").performClick()
        rule.waitFor { model.servers.size == 5 }
        rule.waitForIdle()
        rule.onNodeWithText("LTE Москва").assertDoesNotExist()
        assertEquals("Подписка обновлена · 5 серверов", ShadowToast.getTextOfLatestToast())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SubSwitchTest {
    private lateinit var plain: cabinet.Sub
    @get:Rule(order = 0) val work = WorkInit()
    // У аккаунта две подписки: LTE (дольше, она первая) и обычная
    @get:Rule(order = 1) val start = Start {
        val lte = sub(3, 60); plain = sub(1, 30, lte.owner); apiSignIn(lte.owner)
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun switchingSubscriptionLoadsItsServers() {
        val model = rule.activity.model
        rule.onNodeWithText("Серверы").performClick()
        rule.waitText("LTE Москва")
        rule.onNodeWithText("Стандарт", substring = true).performClick()
        rule.waitFor { model.servers.size == 5 }
        rule.waitForIdle()
        rule.onNodeWithText("LTE Москва").assertDoesNotExist()
        assertEquals(plain.id, model.subId)
        assertEquals(plain.id, start.ctx.getSharedPreferences("app", 0).getLong("sub", 0))
    }
}
