/*
 * Counts this app's network bytes from the system per-UID counters and keeps them as daily totals
 * in shared preferences, plus separate daily snapshots per subscription. begin takes the baseline,
 * flush charges everything since the last snapshot to calendar days through split and add, and end
 * flushes once more and stops. The state shared by these calls is saved and savedAt, and saved =
 * -1 turns flush into a no-op. session measures from the begin baseline without touching stored
 * totals, and week reads the last seven stored days back.
 */
package com.garsatro.vpn

import android.content.Context
import android.content.SharedPreferences
import android.net.TrafficStats
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object Traffic {
    private var rxAtStart = -1L
    private var txAtStart = -1L  // UID-счётчики системы на начало сессии; -1 — счётчик недоступен
    private var saved = -1L  // сумма счётчиков на момент последнего учёта; -1 — учёт не идёт
    private var savedAt = 0L  // когда сделан последний учёт — начало на шкале дней

    // системные счётчики UID: (принято, отправлено)
    var read: () -> Pair<Long, Long> = {
        val uid = android.os.Process.myUid()
        TrafficStats.getUidRxBytes(uid) to TrafficStats.getUidTxBytes(uid)
    }

    private fun rx(): Long = read().first
    private fun tx(): Long = read().second

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("traffic", Context.MODE_PRIVATE)

    @Synchronized
    fun begin() {
        rxAtStart = rx()
        txAtStart = tx()
        // If either counter is unavailable, saved stays -1, so every flush does nothing until the
        // next begin.
        saved = if (rxAtStart < 0 || txAtStart < 0) -1 else rxAtStart + txAtStart
        savedAt = System.currentTimeMillis()
    }

    // записать остаток сессии и прекратить учёт
    @Synchronized
    fun end(ctx: Context) {
        flush(ctx)
        saved = -1
    }

    // трафик с начала сессии; null — счётчики недоступны или сбросились
    fun session(): Pair<Long, Long>? {
        val rx = rx()
        val tx = tx()
        if (rx < 0 || tx < 0 || rxAtStart < 0 || rx < rxAtStart || tx < txAtStart) return null  // системный счётчик врёт
        return rx - rxAtStart to tx - txAtStart
    }

    // принять всё, что ушло с последнего учёта
    @Synchronized
    fun flush(ctx: Context) {
        // Before begin, or after end, nothing is read or stored.
        if (saved < 0) return
        val total = rx() + tx()
        val sent = total - saved
        val from = savedAt
        // The snapshot advances even when sent is zero or negative, so a counter drop resets the
        // baseline instead of being charged later.
        saved = total
        savedAt = System.currentTimeMillis()
        if (sent <= 0) return
        // разнести по дням
        split(from, savedAt, sent).forEach { (day, bytes) -> add(ctx, day, bytes) }
    }

    // интервал между снимками может пройти через полночь, а учёт — дневной: байты делятся по дням
    // пропорционально времени. Интервал длиннее недели целиком идёт на последний день.
    private const val SPLIT_CAP_MS = 7L * 86_400_000

    fun split(
        from: Long, to: Long, bytes: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Pair<LocalDate, Long>> {
        fun day(t: Long) = Instant.ofEpochMilli(t).atZone(zone).toLocalDate()
        val last = day(to)
        // from>=to — часы сдвинули назад; тогда всё идёт на последний день
        if (from <= 0 || from >= to || day(from) == last || to - from > SPLIT_CAP_MS) return listOf(last to bytes)
        val total = to - from
        val out = mutableListOf<Pair<LocalDate, Long>>()
        var left = bytes
        var cur = from
        // Example: 1200 bytes from 23:00 to 01:00 the next day gives total = 2 h. The first day
        // gets 1200 × 1 h / 2 h = 600, and the loop stops at midnight.
        while (day(cur) < last) {
            val midnight = day(cur).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            // The share is truncated toward zero, and the truncated bytes stay in left.
            val part = (bytes.toDouble() * (midnight - cur) / total).toLong()
            out += day(cur) to part
            left -= part
            cur = midnight
        }
        // The last day takes the remainder, so the parts always sum to bytes exactly.
        out += last to left
        return out
    }

    fun add(ctx: Context, day: LocalDate, bytes: Long) {
        // Adds to the value already stored for that day. The key is the ISO date string.
        val p = prefs(ctx).edit().putLong(day.toString(), prefs(ctx).getLong(day.toString(), 0) + bytes)
        // храним 31 день, более старые дни удаляем
        val keep = LocalDate.now().minusDays(31).toString()  // ISO-даты сравниваются как строки
        // The removals go into the same editor, so the increment and the pruning are applied
        // together. The cut-off counts from today, not from day.
        prefs(ctx).all.keys.filter { it < keep }.forEach { p.remove(it) }
        p.apply()
    }

    // семь дней, старый первее — по порядку графика
    fun week(ctx: Context): List<Pair<LocalDate, Long>> =
        (6 downTo 0).map {
            val d = LocalDate.now().minusDays(it.toLong())
            d to prefs(ctx).getLong(d.toString(), 0)
        }

    // --- посуточный учёт по подпискам: mark сохраняет trafficUsed каждой подписки на день
    // (ключ $id|$день), ofSub — разница со снимком предыдущего дня.

    private fun subPrefs(ctx: Context) =
        ctx.getSharedPreferences("traffic_sub", Context.MODE_PRIVATE)

    @Synchronized
    fun mark(ctx: Context, subs: List<Sub>, today: LocalDate = LocalDate.now()) {
        if (subs.isEmpty()) return
        val p = subPrefs(ctx).edit()
        val keep = today.minusDays(31).toString()
        // Keys have the form id|date, and only the date part after the bar is compared against the
        // cut-off.
        subPrefs(ctx).all.keys.filter { it.substringAfter('|') < keep }.forEach { p.remove(it) }
        // trafficUsed is multiplied by 1000 and rounded so it fits a Long. For example, 2.5
        // becomes 2500. A second mark on the same day overwrites that day's snapshot.
        subs.forEach { p.putLong("${it.id}|$today", Math.round(it.trafficUsed * 1000)) }
        p.apply()
    }

    // сколько ушло по подписке за день: разница снимка дня с предыдущим.
    // null — снимков неполно либо счётчик сбросился
    fun ofSub(ctx: Context, id: Long, day: LocalDate): Double? {
        val now = subPrefs(ctx).getLong("$id|$day", -1)
        val before = subPrefs(ctx).getLong("$id|${day.minusDays(1)}", -1)
        if (now < 0 || before < 0 || now < before) return null
        // Divides by 1000 to undo the scaling applied in mark.
        return (now - before) / 1000.0
    }

    // стереть все снимки подписок
    fun forgetSubs(ctx: Context) =
        subPrefs(ctx).edit().clear().apply()
}
