/*
 * Drives the split-tunnelling settings through the UI. Three launcher apps are registered in
 * Robolectric's package manager, and the test switches between the EXCEPT and ONLY modes, ticking
 * one app in each. The final asserts read Prefs to show that each mode keeps its own set of
 * packages and that the mode chosen last is the one saved.
 */
package com.garsatro.vpn

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class AppsTest {
    @get:Rule(order = 0) val work = WorkInit()
    // На телефоне три приложения с ярлыком, одно из них — российский банк
    @get:Rule(order = 1) val start = Start {
        keep(sub())
        val pm = shadowOf(ctx.packageManager)
        for ((pkg, label) in listOf("ru.sberbankmobile" to "СберБанк", "org.maps" to "Карты", "org.notes" to "Заметки")) {
            val ai = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
            // Each package also gets a MAIN/LAUNCHER resolve entry, so a query for launcher
            // activities finds it as an app with an icon.
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ai } })
        }
    }
    /**
     * Rules run in order. WorkInit comes first, then Start writes preferences and installs the
     * apps, and only then does the compose rule launch MainActivity, which reads them.
     */
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun eachModeKeepsItsOwnChoiceAndSearchNarrowsTheList() {
        val ctx = start.ctx
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.onNodeWithText("Приложения без VPN").performClick()
        rule.onNodeWithText("Всем, кроме отмеченных").performClick()
        rule.waitText("Заметки")
        // The lowercase query still matches СберБанк, while Заметки drops out of the list.
        rule.onNode(hasSetTextAction()).performTextReplacement("сбер")
        rule.onNodeWithText("Заметки").assertDoesNotExist()
        rule.onNodeWithText("СберБанк").performClick()
        // Switching to ONLY shows an empty list of ticked apps, because the СберБанк tick belongs
        // to EXCEPT alone.
        rule.onNodeWithText("Только отмеченным").performClick()
        rule.waitText("Пока никто не отмечен")
        rule.onNodeWithText("Карты").performClick()
        rule.onNodeWithText("Всем, кроме отмеченных").performClick()
        // Back in EXCEPT the count is 1 again; the Карты tick made under ONLY is not counted here.
        rule.waitText("Отметьте, кого пустить без VPN · 1")
        assertEquals(Prefs.EXCEPT, Prefs.splitMode(ctx))
        assertEquals(setOf("ru.sberbankmobile"), Prefs.splitApps(ctx, Prefs.EXCEPT))
        assertEquals(setOf("org.maps"), Prefs.splitApps(ctx, Prefs.ONLY))
    }
}
