/*
 * Runs the VPN troubleshooting screen end to end, with a key and servers stored and the tunnel
 * off. It checks the diagnostic texts, then taps one-tap repair and plays the system's part: it
 * answers the VPN consent request and catches the service start. The test ends with repairOk true
 * and VpnState ON; svc holds the started service so stop() can destroy it.
 */
package com.garsatro.vpn

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import android.app.Activity
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class DiagTest {
    @get:Rule(order = 0) val work = WorkInit()
    // Ключ введён, серверы получены, VPN выключен.
    @get:Rule(order = 1) val pre = Prestart { ctx ->
        Prefs.setFlag(ctx, Prefs.SETUP, true)
        paidAccount(Stand.server.store, key = true)
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    private var svc: ServiceController<*>? = null

    @After fun stop() { svc?.destroy() }

    @Test
    fun checksShowTheStateAndOneTapRepairConnects() {
        val model = rule.activity.model
        // Matches only the selectable Поддержка tab, not other nodes with the same text.
        rule.onNode(hasText("Поддержка", substring = false) and isSelectable()).performClick()
        rule.onNodeWithText("Не работает VPN?").performScrollTo().performClick()
        rule.waitText("Серверов: ${model.servers.size}")
        rule.waitText("Android ещё не разрешил VPN")
        rule.waitText("VPN выключен")
        rule.onNodeWithText("Починить в одно касание").performScrollTo().performClick()
        // Ремонт ждёт на главном потоке (delay), потому ждём через waitFor, двигающий часы.
        // Он просит согласие на VPN; пользователь нажимает «ОК», и система запускает службу.
        var ask: Intent? = null
        // Stops early if repair already failed. Otherwise it captures the consent intent the
        // activity started for a result.
        rule.waitFor(30_000) { model.repairOk == false || shadowOf(rule.activity).nextStartedActivityForResult?.also { ask = it.intent } != null }
        // From here on, VpnService.prepare reports consent as granted, matching the RESULT_OK sent
        // next.
        ShadowVpnService.setPrepareResult(null)
        // checkNotNull uses model.repairText as the failure message when no consent request came.
        shadowOf(rule.activity).receiveResult(checkNotNull(ask) { model.repairText }, Activity.RESULT_OK, null)
        rule.waitFor(30_000) { model.repairOk == false || startRequested<XrayVpnService>()?.also { svc = it } != null }
        // repairOk stays null while the repair runs; any value means it has finished.
        rule.waitFor(30_000) { model.repairOk != null }
        rule.waitText("VPN работает")
        assertEquals(true, model.repairOk)
        assertEquals(VpnState.ON, VpnStatus.state.value)
    }
}
