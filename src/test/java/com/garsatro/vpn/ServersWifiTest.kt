/*
 * Opens the server list while the network is reported as Wi-Fi. Servers that work only on mobile
 * internet must show as closed: tapping one raises a toast and leaves the selection empty, while
 * tapping an ordinary server selects it.
 */
package com.garsatro.vpn

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ServersWifiTest {
    @get:Rule(order = 0) val work = WorkInit()
    /**
     * The Start rule runs before the activity rule, so the kept subscription and the network flag
     * are in place when the model first loads its servers.
     */
    @get:Rule(order = 1) val start = Start { keep(sub(3)); Net.fake = true }   // телефон на Wi-Fi
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun onWifiAWhitelistServerIsClosedAndATapKeepsTheChoice() {
        val model = rule.activity.model
        rule.onNodeWithText("Серверы").performClick()
        rule.waitText("LTE · на Wi-Fi закрыты · 2")
        rule.onNodeWithText("LTE Москва").performClick()
        rule.waitForIdle()
        assertEquals("Этот сервер работает только на мобильном интернете", ShadowToast.getTextOfLatestToast())
        assertEquals("", model.selected)
        rule.onNodeWithText("Польша").performClick()
        rule.waitForIdle()
        assertEquals(model.servers.single { it.name.contains("Польша") }.id, model.selected)
    }
}
