/*
 * Runs the background auto-check on each alarm delivery: it books the next alarm, then starts
 * Checks.all on the IO dispatcher while goAsync keeps the broadcast open. A second coroutine caps
 * the wait and always finishes the pending result.
 */
package com.garsatro.vpn

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 *  Будильник авто-проверки: при срабатывании заводит следующий и запускает
 *  полный набор проверок (Checks.all) в фоне.
 */
class CheckAlarm : BroadcastReceiver() {
    override fun onReceive(
        ctx: Context,
        intent: Intent,
    ) {
        val app = ctx.applicationContext
        next(app)
        val pending = goAsync()
        val scope = CoroutineScope(Dispatchers.IO)
        val round =
            scope.launch {
                runCatching {
                    Checks.all(app)
                }
            }
        //  Ждём проверки не дольше 25 с, затем отпускаем goAsync.
        scope.launch {
            // The timeout only ends this wait; a round that is still running keeps going after
            // finish.
            withTimeoutOrNull(25_000) { round.join() }
            runCatching { pending.finish() }
        }
    }

    companion object {
        //  Тут же и нас самих ПЕРЕЗВЕНЯТ (безотносительно к результату).
        fun next(
            ctx: Context,
            ms: Long = 18 * 60_000L,
        ) {
            // The fixed request code 9 and the identical intent give the same PendingIntent, so
            // each call replaces the pending alarm instead of adding one.
            val pending =
                PendingIntent.getBroadcast(
                    ctx,
                    9,
                    Intent(ctx, CheckAlarm::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            runCatching {
                ctx.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + ms,
                    pending,
                )
            }
        }
    }
}
