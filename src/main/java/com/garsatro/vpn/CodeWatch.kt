/*
 * Decides where the login-code channel is watched. While the VPN is on, its service runs loop;
 * while it is off and "Всегда на связи" (the "codes_keep" flag) is on for a signed-in user, sync
 * keeps CodeService running, which runs the same loop. loop asks the cabinet through Codes.check
 * again and again until its coroutine is cancelled.
 */
package com.garsatro.vpn

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.delay

// Слежка за кодами: постоянная нога (CodeService) или цикл внутри VPN.
object CodeWatch {
    /** Нужна ли постоянная нога: вошли, «Всегда на связи» включено, а VPN выключен. */
    fun want(ctx: Context): Boolean =
        Api(ctx).loggedIn && Prefs.flag(ctx, "codes_keep", true) && VpnStatus.state.value == VpnState.OFF

    /** Без push-токена сигналы Google не приходят: нужна прямая связь с сайтом. */
    fun needed(ctx: Context): Boolean = Codes.push(ctx).isEmpty()

    /** Запускает или останавливает CodeService по want. */
    fun sync(ctx: Context) {
        val app = ctx.applicationContext ?: ctx
        val i = Intent(app, CodeService::class.java)
        // Система может не дать запустить службу из фона — тогда ждём следующего раза.
        if (want(app)) { if (!CodeService.running) runCatching { app.startForegroundService(i) } }
        else if (CodeService.running) runCatching { app.stopService(i) }
    }

    /** Опрос кабинета до отмены: после ответа — через 3 с, после ошибки или без входа — через 30 с. */
    suspend fun loop(ctx: Context) {
        while (true) {
            val ok = runCatching { Codes.check(ctx) }.isSuccess
            delay(if (ok && Api(ctx).loggedIn) 3_000L else 30_000L)
        }
    }
}
