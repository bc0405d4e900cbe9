/*
 * Foreground service that keeps CodeWatch.loop running on an IO coroutine while it shows an
 * ongoing, minimum-importance notification. onCreate marks it running and tries to go foreground.
 * Each start command repeats that, checks CodeWatch.want, and launches the loop at most once per
 * instance. onDestroy clears the flag and cancels the scope, which stops the loop.
 */
package com.garsatro.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Постоянная нога для мониторинга кодов. Держит foreground-уведомление,
 * внутри — CodeWatch.loop. Работает, только пока CodeWatch.want это разрешает.
 */
class CodeService : Service() {
    companion object {
        private const val CH = "keep"
        /**
         * Other code can read it but only this class writes it; it is true from onCreate until
         * onDestroy.
         */
        @Volatile var running = false; private set
    }
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Stops a repeated onStartCommand on the same instance from launching a second loop.
     */
    private var started = false

    /**
     * A failure here is ignored because onStartCommand calls front() again and stops the service
     * if it fails.
     */
    override fun onCreate() { super.onCreate(); running = true; runCatching { front() } }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // front() показывает уведомление и переводит в foreground. Если это
        // не прошло — тихо не запускаемся: без уведомления цикл не поднимаем.
        if (!runCatching { front() }.isSuccess) { stopSelf(); return START_NOT_STICKY }
        // Checked on every start, so a start while CodeWatch.want is false stops the service even
        // if a loop is already running.
        if (!CodeWatch.want(this)) { stopSelf(); return START_NOT_STICKY }
        if (!started) { started = true; scope.launch { CodeWatch.loop(this@CodeService) } }
        // START_STICKY asks the system to recreate the service after it is killed, and the checks
        // above then run again.
        return START_STICKY
    }

    override fun onDestroy() { running = false; scope.cancel(); super.onDestroy() }

    // при смахивании из «Недавних» — ставим следующую проверку через 10 секунд
    override fun onTaskRemoved(rootIntent: Intent?) {
        CheckAlarm.next(applicationContext, 10_000L)
        super.onTaskRemoved(rootIntent)
    }

    private fun front() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(
            CH, "Всегда на связи", NotificationManager.IMPORTANCE_MIN).apply { setShowBadge(false) })
        val tap = PendingIntent.getActivity(this, 11,
            Intent(this, MainActivity::class.java).putExtra("open", "settings"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val note = Notification.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_tile)
            .setContentTitle("На связи: уведомления придут сразу")
            .setContentText("Выключить можно в настройках приложения")
            .setContentIntent(tap).setOngoing(true).setShowWhen(false).build()
        // Android 14 and later take an explicit foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(11, note,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(11, note)
    }

    override fun onBind(intent: Intent?) = null
}
