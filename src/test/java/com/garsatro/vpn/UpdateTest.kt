/*
 * Checks the in-app update offer from launch to install. The stand is made fresh by a rule ordered
 * before the activity, so the version check at launch already sees it. Pressing the update button
 * while installing unknown apps is not allowed opens that system settings screen and leaves the
 * model with installPending set. Once the permission is granted and the app comes back, the
 * install view intent is started.
 */
package com.garsatro.vpn

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule(order = 0) val work = WorkInit()
    // Сервер-замена поднят до запуска приложения: проверка версии идёт уже при старте.
    @get:Rule(order = 1) val stand = object : ExternalResource() { override fun before() { Stand.fresh() } }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun theOfferDownloadsAndInstallsOnceInstallingIsAllowed() {
        rule.waitText("Доступна версия 1.0.23")
        // Requires the Button role as well as the text, so a node that merely carries the same
        // text does not match.
        rule.onNode(hasText("Обновить") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        // Установка не разрешена: открывается экран системы, установка ждёт возвращения.
        rule.waitUntil(20_000) { rule.activity.model.installPending }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.comeBack()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
    }
}
