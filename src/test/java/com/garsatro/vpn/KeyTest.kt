package com.garsatro.vpn

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import cabinet.Sub
import java.time.Instant
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J7: use without an account, by a subscription key entered on KEY, and its removal. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class KeyTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    @get:Rule(order = 0) val work = WorkInit()
    @get:Rule(order = 1) val signedOut = object : ExternalResource() {
        override fun before() { Prefs.setFlag(ctx, Prefs.SETUP, true); Api(ctx).logout(); VpnStatus.state.value = VpnState.OFF }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun keyShowsItsServersAndIsRemoved() {
        val st = Stand.fresh()
        val s = Sub(st.next(), st.addAccount("a@b.ru", "password1"), st.trialTariff, Instant.now().plusSeconds(86_400), 3, false)
        st.subs.add(s)
        rule.onNodeWithText("У меня есть ключ подписки").performScrollTo().performClick()
        rule.waitText("Ключ или ссылка подписки")
        rule.onNode(hasSetTextAction() and hasText("Ключ или ссылка подписки")).performTextInput("https://cabinet.example/sub/${s.link}")
        rule.onNodeWithText("Подключить").performClick()
        rule.waitText("Работает по ключу")
        rule.onNode(hasText("Серверы") and isSelectable()).performClick()
        rule.waitText("Германия")
        rule.onNode(hasText("VPN") and isSelectable()).performClick()
        rule.onNodeWithText("Удалить").performClick()
        rule.waitText("У меня есть ключ подписки")
        assertNull(Servers.manual(ctx))
    }
}
