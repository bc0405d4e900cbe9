/*
 * Runs the app's background checks one after another under a single coroutine Mutex, so all() and
 * quick() never overlap. all() goes through codes, the limit guard, ping, the update notice,
 * payment and finally the account check, and returns that check's result. soon() only queues a
 * one-time CheckWorker that waits for a network. Account-check times live in two volatile
 * elapsed-realtime fields. Markers for notices already sent are kept in SharedPreferences, so each
 * notice fires once.
 */
package com.garsatro.vpn

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Общие проверки: выполняются по очереди под одним замком.
object Checks {
    /**
     * Shared by all() and quick(). A kotlinx Mutex is not reentrant, so neither may call the other
     * while holding it.
     */
    private val lock = Mutex()

    /**
     * Set from elapsedRealtime, so wall-clock changes don't affect it, and 0 means no check yet.
     */
    @Volatile private var doneAt = 0L   // последняя проверка кабинета

    private fun app(ctx: Context): SharedPreferences = ctx.getSharedPreferences("app", 0)

    fun lastBackground(ctx: Context): Long = app(ctx).getLong("bg_at", 0)

    // Разовая проверка, как только появится сеть.
    fun soon(ctx: Context) {
        // With the CONNECTED constraint the worker waits for a network instead of running offline.
        val req = OneTimeWorkRequest.Builder(CheckWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // Errors are swallowed, so soon() never throws to its caller.
        runCatching {
            // REPLACE under one unique name keeps a single pending request, the newest.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                "check_now", ExistingWorkPolicy.REPLACE, req)
        }
    }

    // Все проверки по очереди: коды, ограничение, пинг, обновление, оплата,
    // кабинет. Возвращает результат проверки кабинета.
    suspend fun all(ctx: Context): Boolean = lock.withLock {
        // CodeWatch.sync and Pay.ask are not wrapped in runCatching, so an exception from either
        // ends all() early; everything before that point has already run.
        CheckAlarm.next(ctx)
        CodeWatch.sync(ctx)
        runCatching { Codes.check(ctx) }
        // A failed limit check counts as not limited.
        if (runCatching { Guard.limited(ctx) }.getOrDefault(false)) Guard.block(ctx)
        val pinged = runCatching { Ping.send(ctx) }
        // bg_at is written only after a successful ping while Notifier.visible is false;
        // lastBackground() returns 0 if it was never written.
        if (pinged.isSuccess && !Notifier.visible)
            app(ctx).edit().putLong("bg_at", System.currentTimeMillis()).apply()
        runCatching { update(ctx) }
        Pay.ask(ctx)
        // Always a full check; its Boolean becomes the value of the whole locked block.
        account(ctx, full = true)
    }

    // Последняя полная проверка кабинета.
    @Volatile private var fullAt = 0L

    // Сколько прошло с отметки; Long.MAX_VALUE — отметки нет.
    fun accountAgo(): Long =
        if (doneAt == 0L) Long.MAX_VALUE else SystemClock.elapsedRealtime() - doneAt
    /**
     * Example: fullAt 10 000 and elapsedRealtime 70 000 give 60 000 ms.
     */
    fun fullAgo(): Long =
        if (fullAt == 0L) Long.MAX_VALUE else SystemClock.elapsedRealtime() - fullAt

    /**
     * Afterwards both ...Ago() return Long.MAX_VALUE until account() runs again.
     */
    fun forget() { doneAt = 0L; fullAt = 0L }  // сбросить отметки

    // Тихая проверка кабинета. true без входа; иначе — удалось ли получить
    // баланс. full — заодно тикеты и устройства.
    private suspend fun account(ctx: Context, full: Boolean): Boolean {
        val api = Api(ctx)
        // Without a login nothing is marked or fetched, and the result is still true.
        if (!api.loggedIn) return true
        // Marked before any request, so a check that fails still counts as done.
        doneAt = SystemClock.elapsedRealtime()
        if (full) fullAt = doneAt
        val cab = Cabinet(api)
        val nf = Notifier.prefs(ctx)
        // A null balance means me() failed, and the method then returns false.
        val balance = runCatching { cab.me().balanceKop }.getOrNull()
        if (balance != null && !Notifier.visible)
            app(ctx).edit().putLong("bg_at", System.currentTimeMillis()).apply()

        // Ответы поддержки; при первом проходе только запоминаются.
        if (full && Prefs.flag(ctx, "n_ticket", true)) runCatching {
            // While t_init is false, ticket ids are only stored, so replies that already exist
            // cause no notices.
            val seenAny = nf.getBoolean("t_init", false)
            cab.tickets().forEach { t ->
                val last = t.last ?: return@forEach
                // Only admin messages newer than the stored id count. Example: stored 40 and last
                // id 42 give one notice, then 42 is stored.
                if (last.admin && last.id > nf.getLong("t_${t.id}", 0L)) {
                    if (seenAny)
                        Notifier.show(ctx, Notifier.ticketNid(t.id),
                            "Ответ поддержки: ${t.title}",
                            last.text.trim().ifEmpty { "Вложение" }.take(300),
                            "ticket", t.id)
                    nf.edit().putLong("t_${t.id}", last.id).apply()
                }
            }
            // Set after the loop, and only if the whole loop finished without an exception.
            nf.edit().putBoolean("t_init", true).apply()
        }

        runCatching {
            val subs = cab.subs()
            val now = System.currentTimeMillis()
            // With no sub_at stored, away is the full current time, so the first run sends
            // reminders.
            val away = now - nf.getLong("sub_at", 0L)
            if (Prefs.flag(ctx, "n_sub", true))
                // Reminder stages pass only after more than six hours away; the ended stage is
                // checked every time.
                subs.forEach { checkSub(ctx, cab, it, balance, nf, away > 6 * 3600_000) }
            // Stamped even when n_sub is off.
            if (away > 6 * 3600_000) nf.edit().putLong("sub_at", System.currentTimeMillis()).apply()

            if (full) subs.forEach {
                // The results are discarded, and a failure for one subscription doesn't stop the
                // rest.
                runCatching { cab.devices(it.id) }
            }
        }
        return balance != null
    }

    // Коды и кабинет, без остальных проверок.
    suspend fun quick(ctx: Context, full: Boolean = true): Boolean = lock.withLock {
        runCatching { Codes.check(ctx) }
        account(ctx, full)
    }

    // Извещение о новой версии, не чаще раза в час.
    private suspend fun update(ctx: Context) {
        val nf = app(ctx)
        if (Notifier.visible || !Prefs.flag(ctx, "n_news", true)) return
        // upd_at is stamped only after latest() returns, so a call that throws is tried again on
        // the next run.
        if (System.currentTimeMillis() - nf.getLong("upd_at", 0) < 60 * 60_000) return
        val u = Updater.latest()
        nf.edit().putLong("upd_at", System.currentTimeMillis()).apply()
        if (u.code <= 23) return  // только версии с кодом выше 23
        // upd_told holds the highest version code already shown.
        if (nf.getInt("upd_told", 0) >= u.code) return
        // Не показанное извещение повторяем, только если показ стал возможен.
        if (!Notifier.canPost(ctx) && nf.getInt("upd_bell", 0) >= u.code) return
        val told = Notifier.show(ctx, 3004, "Вышла версия ${u.name}",
            u.notes.ifBlank { "Нажмите, чтобы обновить приложение." }, "update", 0,
            Ping.night())
        // A failed show stores the code in upd_bell, so the notice is repeated only once canPost
        // becomes true.
        nf.edit().putInt(if (!told) "upd_bell" else "upd_told", u.code).apply()
    }

    private suspend fun checkSub(ctx: Context, cab: Cabinet, s: Sub, balance: Long?,
                                 nf: SharedPreferences, remind: Boolean) {
        val end = s.end ?: return
        // Negative after the end. Example: ended 30 h ago gives -30, which is stage 0.
        val hrs = ChronoUnit.HOURS.between(OffsetDateTime.now(), end)
        if (hrs < -72) return  // давно истёкшие — молчим
        val stage = when {
            s.expired || hrs < 0 -> 0
            hrs < 24 -> 1
            hrs < 72 -> 3
            else -> return
        }
        if (stage > 0 && !remind) return  // напоминания — только когда пришёл их срок
        // При автопродлении первый час после окончания ждём продления.
        if (stage == 0 && s.autopay && end.plusHours(1).isAfter(OffsetDateTime.now())) return
        // Об одном и том же сроке и стадии — один раз.
        val key = "$end|$stage"
        // The key joins end and stage, so a moved end date or a new stage notifies again.
        if (nf.getString("s_${s.id}", "") == key) return

        // При автопродлении молчим, если баланса хватит на тариф на 30 дней
        // (или, без него, на самый короткий).
        if (stage > 0 && s.autopay) {
            val opts = cab.renewOptions(s.id)
            // Example: options of 7 and 90 days with no 30 pick the 7-day price.
            val need = opts.firstOrNull { it.days == 30 } ?: opts.minByOrNull { it.days }
            if (need != null && balance != null && balance >= need.priceKop) return
        }

        val (title, text) = when {
            stage == 0 -> "Подписка закончилась" to
                "«${s.title}»: продлите, чтобы VPN снова заработал."
            s.autopay -> "Не хватит на автопродление" to
                "«${s.title}» действует до ${s.endText}. Пополните баланс, и VPN продлится сам."
            stage > 1 -> "Подписка скоро закончится" to
                "«${s.title}» действует до ${s.endText}. Продлите заранее."
            // Stage 1 is split by the end's local calendar date: today if it matches, otherwise
            // tomorrow.
            end.atZoneSameInstant(ZoneId.systemDefault()).toLocalDate() == LocalDate.now() ->
                "Подписка закончится сегодня" to
                "«${s.title}» действует до ${s.endText}. Продлите заранее."
            else -> "Подписка закончится завтра" to
                "«${s.title}» действует до ${s.endText}. Продлите заранее."
        }
        // Trial subscriptions get the "buy" action; the rest get "renew".
        Notifier.show(ctx, Notifier.subNid(s.id), title, text, if (s.isTrial) "buy" else "renew", s.id)
        // Stored only after showing, so an exception before this line lets the next run try again.
        nf.edit().putString("s_${s.id}", key).apply()
    }
}
