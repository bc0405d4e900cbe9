/*
 * Walks the subscription-key path. Text that is not a key shows an error on screen. A tariff-3
 * subscription link shows its servers, including LTE Москва. Deleting the key returns to LOGIN
 * with no stored link and no saved servers.
 */
package com.garsatro.vpn

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class KeyTest {
    private lateinit var link: String
    @get:Rule(order = 0) val work = WorkInit()
    /**
     * sub(3) is the LTE tariff, so its link also brings the whitelist servers checked below.
     */
    @get:Rule(order = 1) val start = Start { link = sub(3).url }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aKeyEnteredOnKeyShowsItsServersAndRemovingItLeavesNone() {
        val model = rule.activity.model
        rule.onNodeWithText("У меня есть ключ подписки").performClick()
        // не ключ — ответ на экране, а не серверы
        rule.onNode(hasSetTextAction()).performTextReplacement("просто текст")
        rule.onNodeWithText("Подключить").performClick()
        rule.waitText("Не похоже на ключ")
        rule.onNode(hasSetTextAction()).performTextReplacement(link)
        rule.onNodeWithText("Подключить").performClick()
        rule.waitText("Работает по ключу")
        assertEquals(Screen.VPN, model.screen)
        rule.onNodeWithText("Серверы").performClick()
        rule.waitText("LTE Москва")
        rule.onNodeWithText("Германия").assertExists()
        // The link as entered is what Servers.manual keeps.
        assertEquals(link, Servers.manual(start.ctx))
        rule.onNodeWithText("VPN").performClick()
        rule.onNodeWithText("Удалить").performClick()
        // Removing the key ends on LOGIN and clears the model's servers, the manual link and the
        // saved server list.
        rule.waitFor { model.screen == Screen.LOGIN }
        assertEquals(0, model.servers.size)
        assertNull(Servers.manual(start.ctx))
        assertEquals(emptyList<Server>(), Servers.load(start.ctx))
    }
}
