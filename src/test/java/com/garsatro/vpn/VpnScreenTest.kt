/*
 * Taps the VPN screen's power button and checks VpnStatus together with the service intents
 * Robolectric records. A Start rule ordered before the activity runs keep(sub()) and makes
 * VpnService.prepare return null, so no consent screen is needed. The first tap starts
 * XrayVpnService and enters CONNECTING. A second tap while connecting cancels, setting OFF and
 * sending ACTION_STOP.
 */
package com.garsatro.vpn

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class VpnScreenTest {
    @get:Rule(order = 0) val work = WorkInit()
    @get:Rule(order = 1) val start = Start { keep(sub()); ShadowVpnService.setPrepareResult(null) }   // согласие на VPN уже дано
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Finds the button by the label of its click action, not by visible text; the label is still
     * the connect one while connecting, which is why the cancelling tap uses it too.
     */
    private fun power(label: String) =
        rule.onNode(SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label })

    @Test
    fun powerButtonStartsTheServiceAndASecondTapCancels() {
        val model = rule.activity.model
        rule.waitFor { model.servers.size == 5 }
        val app = shadowOf(rule.activity.application)
        power("Подключить VPN").performClick()
        rule.waitText("Подключение…")
        assertEquals(VpnState.CONNECTING, VpnStatus.state.value)
        assertEquals(XrayVpnService::class.java.name, app.nextStartedService.component?.className)
        // во время подключения нажатие — отмена
        power("Подключить VPN").performClick()
        assertEquals(VpnState.OFF, VpnStatus.state.value)
        assertEquals(XrayVpnService.ACTION_STOP, app.nextStartedService.action)
    }
}
