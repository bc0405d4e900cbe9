/*
 * Walks the first-run setup on a phone where VPN is not yet allowed, notifications are off and two
 * launcher apps are installed. Each step's button must send its system request: the VPN prepare
 * intent, the notification permission, then the battery-optimisation settings screen. The test
 * answers each request through Robolectric's shadows and brings the activity back before awaiting
 * the next step. At the end only the bank app may be offered for bypass, and choosing it must save
 * exclude mode with that one package and mark setup done.
 */
package com.garsatro.vpn

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @get:Rule(order = 0) val work = WorkInit()
    // Первый запуск: VPN ещё не разрешён, уведомления выключены, на телефоне Сбербанк и заметки.
    @get:Rule(order = 1) val pre = Prestart { ctx ->
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        for ((pkg, name) in listOf("ru.sberbankmobile" to "СберБанк", "org.notes" to "Заметки"))
            // Each app gets a launcher ResolveInfo with a plain label, so a query for launchable
            // apps finds both, yet only one is expected in the bypass list.
            shadowOf(ctx.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply {
                    packageName = pkg; this.name = "$pkg.Main"
                    applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = name }
                }
            })
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun setupAsksEachPermissionThenSavesTheRussianAppsChoice() {
        rule.waitText("Разрешите VPN")
        tap("Разрешить VPN")
        assertEquals("android.net.vpn.PREPARE", shadowOf(rule.activity).nextStartedActivityForResult.intent.action)
        ShadowVpnService.setPrepareResult(null)
        // The activity passes through STARTED and then RESUMED, as on return from the system
        // window, and the next step's text is awaited only after that.
        rule.comeBack()

        rule.waitText("Включите уведомления")
        tap("Включить уведомления")
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(rule.activity).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        rule.comeBack()

        rule.waitText("Разрешите работу в фоне")
        tap("Разрешить работу в фоне")
        // Drains every activity started so far, because other intents may have been started before
        // the settings one.
        assertTrue(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in generateSequence { shadowOf(app).nextStartedActivity }.map { it.action })
        // Пользователь отказал в системном окне и пропустил шаг.
        rule.comeBack()
        tap("Пропустить")

        rule.waitText("Банки и Госуслуги без VPN")
        rule.waitText("СберБанк")
        assertEquals(0, rule.onAllNodesWithText("Заметки").fetchSemanticsNodes().size)
        tap("Пустить их без VPN")
        rule.waitUntil(10_000) { rule.activity.model.screen == Screen.LOGIN }
        assertTrue(Prefs.flag(app, Prefs.SETUP, false))
        assertEquals(Prefs.EXCEPT, Prefs.splitMode(app))
        assertEquals(setOf("ru.sberbankmobile"), Prefs.splitApps(app, Prefs.EXCEPT))
    }
}
