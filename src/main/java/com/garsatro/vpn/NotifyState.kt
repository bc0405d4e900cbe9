/*
 * Reports whether the app may show notifications and run unrestricted in the background, and opens
 * system settings where the user can grant either. allowed and background are separate checks that
 * ok combines. The ask and open functions each build an ordered list of intents and pass it to
 * open, which launches the first one the system accepts. Every list ends with the app details
 * screen as the last resort.
 */
package com.garsatro.vpn

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

object NotifyState {

    /**
     * Returns false as soon as notifications are off for the whole app or any channel in
     * Notifier.MAIN has importance NONE; a channel that does not exist yet gives null and is not
     * counted as blocked.
     */
    fun allowed(ctx: Context): Boolean {
        val m = ctx.getSystemService(NotificationManager::class.java)
        if (!m.areNotificationsEnabled()) return false
        for (id in Notifier.MAIN) {
            // Пользователь вправе отключить каждый канал по отдельности, а общий переключатель
            // при этом горит.
            if (m.getNotificationChannel(id)?.importance == NotificationManager.IMPORTANCE_NONE) {
                return false
            }
        }
        return true
    }

    /**
     * True only when the system already exempts this package from battery optimization.
     */
    fun background(ctx: Context) =
        ctx.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(ctx.packageName)

    fun ok(ctx: Context) = allowed(ctx) && background(ctx)

    // Идём по очереди: следующий экран берём лишь тогда, когда предыдущий не открылся.
    private fun open(ctx: Context, vararg list: Intent): Boolean {
        for (i in list) {
            // Any exception from startActivity, such as no activity matching the intent, becomes a
            // failed attempt, and the loop tries the next intent. NEW_TASK is needed because ctx
            // need not be an Activity.
            if (runCatching { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) {
                return true
            }
        }
        // Reached only when every intent failed, or when the list is empty.
        return false
    }

    // Настройки уведомлений приложения, а если их не открыть — экран сведений о приложении.
    fun askAllowed(ctx: Context) = open(
        ctx,
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName),
        details(ctx),
    )

    // Системная просьба об исключении из оптимизации батареи для нашего пакета, затем общий
    // список оптимизации, затем экран сведений о приложении.
    fun askBackground(ctx: Context) = open(
        ctx,
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}")),
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        details(ctx),
    )

    // Экраны автозапуска у разных производителей; экран сведений о приложении — последний по счёту.
    fun openDetails(ctx: Context): Boolean {
        // Each pair names a package and activity for an explicit intent; a pair whose package is
        // not installed fails in open and is skipped, so the order decides which screen is tried
        // first.
        val chain = listOf(
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.hihonor.systemmanager" to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.oplus.safecenter" to "com.oplus.safecenter.permission.startup.StartupAppListActivity",
            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        ).map { (pkg, cls) -> Intent().setClassName(pkg, cls) } + details(ctx)
        return open(ctx, *chain.toTypedArray())
    }

    private fun details(ctx: Context) = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${ctx.packageName}"),
    )

    // Подсказка о фоновой работе для известных производителей; для остальных — null.
    fun brandHint(brand: String = Build.MANUFACTURER): String? {
        // Matching ignores case, so "Xiaomi" and "XIAOMI" give the same hint; any brand not
        // listed, including an empty one, gives null.
        return when (brand.lowercase()) {
            "huawei", "honor" ->
                "На Huawei и Honor ещё откройте «Запуск приложений» и включите для NO-INET ручное управление со всеми пунктами."
            "xiaomi", "poco", "redmi" ->
                "На Xiaomi ещё включите «Автозапуск», а в «Контроль активности» выберите «Нет ограничений»."
            "samsung" ->
                "На Samsung ещё откройте «Батарея» и выберите «Не ограничено», иначе телефон может усыпить приложение."
            "realme", "oppo", "iqoo", "vivo", "infinix", "tecno" ->
                "На этом телефоне ещё разрешите автозапуск и работу в фоне в разделе «Батарея»."
            "oneplus" ->
                "На этом телефоне ещё разрешите автозапуск и работу в фоне в разделе «Батарея»."
            else -> null
        }
    }
}
