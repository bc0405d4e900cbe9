/*
 * Restarts the VPN service after a device boot or after this app is updated, but only when the
 * stored flag for that event is set. Every broadcast first syncs CodeWatch. A chain of early
 * returns then requires a subscription URL and an already granted VPN permission before the
 * service is started in the background.
 */
package com.garsatro.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService

/**
 * Автозапуск после перезагрузки — только если в настройках включена опция
 * autostart; после обновления приложения — если VPN был включён. VPN поднимаем
 * в фоновом режиме, но только если разрешение уже выдано — без диалога.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Синхронизация CodeWatch при каждом срабатывании.
        CodeWatch.sync(ctx)

        val action = intent.action
        val recreate = when (action) {
            Intent.ACTION_BOOT_COMPLETED -> Prefs.flag(ctx, "autostart", false)
            // После обновления приложения поднимаем VPN обратно, если он был включён.
            Intent.ACTION_MY_PACKAGE_REPLACED -> Prefs.flag(ctx, "vpn_was_on", false)
            else -> false
        }
        if (!recreate) return
        // A null subscription URL stops the start here.
        if (Servers.subUrl(ctx) == null) return
        // Поднимаем только если разрешение уже выдано (иначе нужен диалог в приложении).
        if (runCatching { VpnService.prepare(ctx) }.getOrNull() != null) return
        runCatching { XrayVpnService.start(ctx, true) }
    }
}
