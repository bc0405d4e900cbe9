/*
 * All notification posting goes through the private post, which checks that posting is allowed,
 * makes sure the channels exist, and binds a PendingIntent to MainActivity using the notification
 * id. show also copies each notification into Inbox, while push and test only post. Ids are
 * derived from ticket, subscription or message ids, so a repeat replaces the earlier notification.
 * The "notif" preferences record the last message shown per ticket, and schedule queues the
 * periodic CheckWorker.
 */
package com.garsatro.vpn

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object Notifier {
    /**
     * Public because the channel is created here but posted to elsewhere.
     */
    const val CODES = "codes"

    private const val CH = "info2"

    private const val NEWS = "news2"

    private const val QUIET = "quiet"

    /**
     * Holds the ids of the two loud, non-quiet channels.
     */
    val MAIN = listOf(CH, NEWS)

    /** Приложение сейчас на экране. */
    @Volatile
    var visible = false

    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("notif", Context.MODE_PRIVATE)

    /** По номеру обращения видно, какой ответ уже появился в приложении. */
    fun markTicket(ctx: Context, id: Long, msgId: Long) {
        // Stores msgId under "t_" plus the ticket id, then removes that ticket's notification.
        prefs(ctx).edit().putLong("t_$id", msgId).apply()
        ctx.getSystemService(NotificationManager::class.java).cancel(ticketNid(id))
    }

    fun clear(ctx: Context) {
        // Wipes every key in "notif", including all ticket marks.
        prefs(ctx).edit().clear().apply()
    }

    /** Номер постоянен для обращения: обновление заменяет уведомление и не добавляет дубль. */
    fun ticketNid(id: Long): Int = 5000 + (id % 1000).toInt()

    fun cancelSub(ctx: Context, id: Long) {
        ctx.getSystemService(NotificationManager::class.java).cancel(subNid(id))
    }

    /** Номер должен быть устойчивым: повтор при новом запуске обновляет старый
     *  элемент, а не оставляет копии с разным ключом. */
    fun subNid(id: Long): Int = 4000 + (id % 1000).toInt()

    /**
     * Периодическая проверка раз в 15 минут при наличии сети. Уникальная работа
     * с ExistingPeriodicWorkPolicy.KEEP не перезаписывается, если уже поставлена.
     */
    fun schedule(ctx: Context) {
        // Fifteen minutes is the shortest period WorkManager allows for periodic work.
        val w = PeriodicWorkRequest.Builder(CheckWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            ).build()
        WorkManager.getInstance(ctx)
            .enqueueUniquePeriodicWork("check", ExistingPeriodicWorkPolicy.KEEP, w)
    }

    fun show(
        ctx: Context,
        nid: Int,
        title: String,
        text: String,
        open: String,
        arg: Long = 0,
        quiet: Boolean = false,
    ): Boolean {
        // quiet routes the notification to the low-importance channel without vibration.
        val ch = if (quiet) QUIET else CH
        // Копия уведомления попадает во входящие приложения.
        Inbox.add(ctx, Msg("l$nid", title, text, open, arg, "", System.currentTimeMillis() / 1000, false, true))
        // The tap intent carries open and arg as extras for MainActivity.
        return post(
            ctx, nid, ch, title, text,
            Intent(ctx, MainActivity::class.java).putExtra("open", open).putExtra("arg", arg),
        )
    }

    // Новости.
    fun push(ctx: Context, m: Msg, quiet: Boolean = false): Boolean = post(
        ctx, 6000 + (m.id.hashCode() and 0xFFFF), if (quiet) QUIET else NEWS, m.title, m.text,
        Intent(ctx, MainActivity::class.java).putExtra("push", m.id),
    )

    // Проверка доставки.
    fun test(ctx: Context): Boolean = post(
        ctx, 3009, NEWS,
        "Уведомления работают",
        "Так будут приходить новости, ответы поддержки и напоминания о подписке.",
        Intent(ctx, MainActivity::class.java),
    )

    /**
     * Notifications must be enabled in the app's settings. Below API 33 no runtime permission
     * exists, so that check alone decides.
     */
    fun canPost(ctx: Context): Boolean =
        ctx.getSystemService(NotificationManager::class.java).areNotificationsEnabled() &&
            (
                Build.VERSION.SDK_INT < 33 ||
                    ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            )

    /** Удаляет прежние каналы и заводит текущие. Каналы живут в системе до
     * удаления приложения, поэтому удалением исчезают и устаревшие каналы старых
     * версий. */
    fun channels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        for (old in listOf("info", "news")) nm.deleteNotificationChannel(old)
        for ((id, title) in listOf(
            CH to "Подписка, оплата и поддержка", NEWS to "Новости и акции",
            QUIET to "Ночные, без звука", CODES to "Коды для входа",
        )) {
            // An existing channel is left untouched, so the user's changes to it persist. Only
            // missing channels are created.
            if (nm.getNotificationChannel(id) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        id, title,
                        if (id == QUIET) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_HIGH,
                    ).apply {
                        // Тихий канал без вибрации.
                        enableVibration(id != QUIET)
                    },
                )
            }
        }
    }

    private fun post(ctx: Context, nid: Int, ch: String, title: String, text: String, i: Intent): Boolean {
        // Returns false and posts nothing when canPost fails, so callers can tell that delivery
        // did not happen.
        if (!canPost(ctx)) return false
        // This recreates channels on every post, so posting works even if the startup call in
        // GarsaTroApp threw.
        channels(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // NEW_TASK is required to start an activity from a non-activity context. SINGLE_TOP reuses
        // MainActivity if it is already on top.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Using nid as the request code gives each notification its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras when the same nid is posted again.
        val pi = PendingIntent.getActivity(
            ctx, nid, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Reusing nid replaces any notification already showing with that id.
        nm.notify(
            nid,
            Notification.Builder(ctx, ch)
                .setSmallIcon(R.drawable.ic_tile)
                .setColor(0xFF0EA5C6.toInt())
                .setContentTitle(title).setContentText(text)
                // Время здесь поставит сама система; свое подписывать незачем.
                .setShowWhen(true)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(pi).setAutoCancel(true)
                .build(),
        )
        return true
    }
}
