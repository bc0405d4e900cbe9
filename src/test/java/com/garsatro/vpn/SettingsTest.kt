/*
 * Signs an account in before the activity starts, then opens settings and flips each autostart and
 * notification switch, checking that the matching preference flips. It then runs the delivery
 * check and hands the code service its pending start request so the service can catch the signal.
 * Finally it turns the always-on option off and checks that the flag is written and the service is
 * stopped.
 */
package com.garsatro.vpn

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @get:Rule(order = 0) val work = WorkInit()
    /**
     * Setup is marked done and the account is signed in before the activity starts, so the app
     * opens past the setup flow.
     */
    @get:Rule(order = 1) val pre = Prestart { ctx ->
        Prefs.setFlag(ctx, Prefs.SETUP, true)
        apiSignIn(Stand.server.store.addAccount("settings@garsatro.ru", "password1"))
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private var svc: ServiceController<*>? = null

    @After fun stop() { svc?.destroy() }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun switchesWritePrefsAndTheDeliveryTestGetsItsSignal() {
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.waitText("Проверить доставку")
        assertEquals(Screen.SETTINGS, rule.activity.model.screen)
        val switches = listOf(
            "Включать при запуске телефона" to Prefs.AUTOSTART, "Подписка" to Prefs.N_SUB, "Баланс" to Prefs.N_MONEY,
            "Устройства" to Prefs.N_DEV, "Поддержка" to Prefs.N_TICKET, "Новости и обновления" to Prefs.N_NEWS,
        )
        for ((title, key) in switches) {
            // The default passed here assumes autostart starts off and each notification kind
            // starts on. Reading back with the old value as the default means a missing key counts
            // as unchanged, so the assertion fails unless the tap really wrote the flipped value.
            val was = Prefs.flag(app, key, key != Prefs.AUTOSTART)
            tap(title)
            rule.waitForIdle()
            assertEquals(title, !was, Prefs.flag(app, key, was))
        }

        tap("Проверить доставку")
        rule.waitText("Закройте приложение")
        // Служба «Всегда на связи», о которой приложение попросило при старте, ловит сигнал.
        svc = startRequested<CodeService>()!!
        rule.waitText("Сигнал дошёл")
        // «Всегда на связи» выключено: флаг записан, служба остановлена.
        tap("Всегда на связи")
        rule.waitForIdle()
        assertEquals(false, Prefs.flag(app, "codes_keep", true))
        assertEquals(CodeService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }
}
