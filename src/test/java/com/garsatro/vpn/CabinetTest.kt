package com.garsatro.vpn

import android.content.Context
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import cabinet.Account
import androidx.compose.ui.test.onNodeWithContentDescription
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Setup passed and ivan@mail.ru signed in through the app's own login call, on a fresh stand-in. */
class SignedIn : ExternalResource() {
    /**
     * Set in before(). Because it is lateinit, reading it before the rule has run throws.
     */
    lateinit var me: Account
    override fun before() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        Prefs.setFlag(ctx, Prefs.SETUP, true)
        // resetApp returns the fresh store, and the account is created there so apiSignIn can sign
        // it in.
        me = resetApp(ctx).addAccount("ivan@mail.ru", "password1")
        apiSignIn(me)
    }
}

/** Clicks a node by its text, scrolled into view when it sits in a scroll. */
fun AndroidComposeTestRule<*, *>.press(text: String, substring: Boolean = false) {
    // Calls waitText first, so the click waits for the node to appear instead of failing at once.
    waitText(text, substring)
    // performScrollTo throws when the node has no scrollable parent. runCatching drops that
    // failure, so the click runs either way.
    onNodeWithText(text, substring).apply { runCatching { performScrollTo() } }.performClick()
}

/** The cabinet tab, once the stand-in's update offer is put off. */
fun AndroidComposeTestRule<*, *>.cabinet() { press("Позже"); press("Кабинет") }

/** A paid top-up of [rub] rubles: the payment provider's part, done by the test, under the store's lock as the server's own writes. */
fun topUpPaid(a: Account, rub: Long) = Stand.server.store.let { st ->
    synchronized(st) {
        // st.next() supplies the payment id. The amount is rub * 100, so 150 becomes 15000, the
        // same scale as the 50_000 asserted for a 500 ₽ top-up.
        val id = st.next()
        st.payments[id] = cabinet.Payment(id, a, "card", rub * 100, "topup").also { it.paid = true }
    }
}

@RunWith(RobolectricTestRunner::class)
class CabinetTest {
    @get:Rule(order = 0) val work = WorkInit()
    @get:Rule(order = 1) val signed = SignedIn()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use reads the current Stand.server.store.
     */
    private val store get() = Stand.server.store

    @Test
    fun cabinetShowsBalanceAndTrialStartsOnce() {
        topUpPaid(signed.me, 150)
        rule.cabinet()
        rule.waitText("150\u00A0₽")
        rule.press("Попробовать бесплатно")
        rule.waitText("Пробный")
        assertTrue(signed.me.trialUsed)
        // Exactly one subscription exists, so the trial was created once.
        assertEquals(1, store.subs.size)
    }

    @Test
    fun trialRefusedWhenAlreadyUsed() {
        // Set on the account object directly, so the server sees the trial as used on the next
        // request.
        signed.me.trialUsed = true
        rule.cabinet()
        rule.press("Попробовать бесплатно")
        rule.waitToast("Пробный период уже использован")
        assertTrue(store.subs.isEmpty())
    }

    @Test
    fun topUpOpensPaymentPageAndStaysUnpaid() {
        rule.cabinet()
        rule.press("Пополнить")
        rule.waitText("Пополнение")
        rule.press("500 ₽")
        rule.press("Пополнить")
        var url: String? = null
        // The payment page opens as an activity with a URL. Robolectric records it instead of
        // launching it, and the loop polls nextStartedActivity until it appears.
        rule.waitUntil(15_000) { shadowOf(rule.activity.application).nextStartedActivity?.dataString?.also { url = it } != null }
        assertTrue(url!!.contains("/__pay/"))
        rule.waitText("Ждём оплату")
        val pay = store.payments.values.single()
        // 500 ₽ is stored as 50_000. The payment stays unpaid because nothing in this test marks
        // it paid.
        assertEquals(50_000L, pay.amount)
        assertFalse(pay.paid)
    }

    @Test
    fun buyShortOfMoneyLeadsToTopUpThenBuysWhenPaid() {
        rule.cabinet()
        rule.press("Выбрать тариф")
        rule.press("Купить")
        // On an empty balance the shortfall is 549 ₽, which is the whole price: after a 549 top-up
        // the purchase leaves the balance at 0.
        rule.waitText("Не хватает 549\u00A0₽ на балансе")
        rule.press("Пополнить на 549\u00A0₽")
        rule.waitText("Пополнение")
        assertEquals(Screen.TOPUP, rule.activity.model.screen)
        // Marks the top-up paid in the store, so back on the tariff screen Купить succeeds.
        topUpPaid(signed.me, 549)
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.press("Купить")
        rule.waitUntil(15_000) { store.subs.size == 1 }
        assertEquals("Стандарт", store.subs.single().tariff.name)
        assertEquals(0L, store.balance(signed.me))
    }

    @Test
    fun staleQuoteAsksForNewQuote() {
        topUpPaid(signed.me, 2000)
        rule.cabinet()
        rule.press("Выбрать тариф")
        rule.press("1 месяц")
        rule.onNodeWithContentDescription("Больше").performScrollTo().performClick()
        rule.waitText("4", substring = false)
        // The quote expires between the preview and the purchase.
        val expire = thread { while (synchronized(store) { store.quotes.isEmpty() }) Thread.sleep(1); synchronized(store) { store.quotes.clear() } }
        rule.press("Купить")
        expire.join(15_000)
        rule.waitText("Цена изменилась")
        assertTrue(store.subs.isEmpty())
        // The second Купить gets a fresh quote and buys with the 4 devices chosen before.
        rule.press("Купить")
        rule.waitUntil(15_000) { store.subs.size == 1 }
        assertEquals(4, store.subs.single().devices)
        rule.waitText("Продлить подписку")
    }

    @Test
    fun renewExtendsEndDate() {
        topUpPaid(signed.me, 549)
        // Grants a 30-day, 3-device Sub in the store and captures its end date, to measure the
        // renewal against it.
        val sub = store.grant(signed.me, store.tariffs[0], 30, 3)
        val end = sub.end
        rule.cabinet()
        rule.press("Продлить подписку")
        rule.press("Продлить за 549\u00A0₽")
        rule.waitUntil(15_000) { sub.end.isAfter(end) }
        // The test expects one renewal for 549 ₽ to move the end date by 90 days.
        assertEquals(90L, java.time.Duration.between(end, sub.end).toDays())
    }
}
