/*
 * Tests the Security screen after a UI sign-in. One test turns on two-factor with the emailed code
 * and ends another session; the other links a Yandex account through the OAuth return and then
 * unlinks it. Rules run WorkInit, SignedOut, then MainActivity, and before each test signedIn()
 * adds the account and navigates to SECURITY.
 */
package com.garsatro.vpn

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cabinet.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    @get:Rule(order = 0) val work = WorkInit()
    @get:Rule(order = 1) val out = SignedOut()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    private val store get() = Stand.server.store
    /**
     * single() throws unless the store holds exactly one account, the one signedIn() adds.
     */
    private val me get() = store.accounts.single()

    @Before fun signedIn() {
        store.addAccount("ivan@mail.ru", "password1").telegramId = 777
        rule.signIn("ivan@mail.ru", "password1")
        rule.press("Кабинет")
        rule.press("Безопасность")
        rule.waitScreen(Screen.SECURITY)
    }

    @Test
    fun enableTwoFactorAndEndAnotherSession() {
        // A second session for the same account, added straight to the store for Завершить to end.
        val other = Session("s2", me, "по почте", "Другой телефон", "10.0.0.7").also { store.sessions.add(it) }
        rule.press("Спрашивать код при входе")
        rule.waitText("Подтвердить")
        // The code is the six characters after code= in the latest Код подтверждения mail.
        rule.type("Код", store.mails.last { "Код подтверждения" in it }.substringAfter("code=").take(6))
        rule.press("Подтвердить")
        rule.waitUntil(15_000) { me.twofa }
        rule.press("Завершить")
        rule.waitText("Завершённые")
        assertTrue(other.ended != null)
    }

    @Test
    fun linkYandexThenUnlinkIt() {
        rule.waitText("Привязать")
        rule.onAllNodesWithText("Привязать").onFirst().performScrollTo().performClick()
        rule.deliver(rule.oauthBack())
        rule.waitText("Отвязать")
        assertEquals(setOf("yandex"), me.providers.keys)
        rule.press("Отвязать")
        // This second Отвязать is the confirm button inside the dialog, not the row's button.
        rule.onNode(hasText("Отвязать") and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(15_000) { me.providers.isEmpty() }
    }
}
