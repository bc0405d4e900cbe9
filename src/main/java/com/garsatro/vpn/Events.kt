/*
 * Turns fresh account, subscription and device data into user notices by comparing it with
 * baselines kept in Notifier.prefs. sent stamps handAt for changing requests, and late drops any
 * data whose start time from predates that stamp or an already accepted newer result for the same
 * key. tell then shows a system notification or, within 30 seconds of an own request or when
 * quiet, files it in Inbox. me, subs, devices and reset share the object lock, so the baselines
 * and fromByKey change one call at a time.
 */
package com.garsatro.vpn

import android.content.Context
import android.os.SystemClock
import kotlin.text.Regex
import org.json.JSONException
import org.json.JSONObject

/** Извещения пользователю об изменениях счёта, подписок и устройств.
 *  Функции синхронизированы между собой. Сразу после своего изменяющего
 *  запроса извещения не всплывают, а складываются в Inbox. */
object Events {
    /**
     * Monotonic elapsedRealtime value; zero means no own request has been recorded.
     */
    @Volatile var handAt: Long = 0 // последнего запроса своего
        private set

    /**
     * Read only by me: while true and Notifier.visible, the top-up notice goes to Inbox instead.
     */
    @Volatile var paying = false

    /**
     * The lookahead keeps tariff preview calls from counting as own changes.
     */
    private val OWN = Regex(
        "^/subscription/(devices|revoke|renew|trial|purchase-tariff(?!/preview))" +
                "|^/gift/activate|^/promocode/activate"
    )

    /** Отметить свой собственный запрос (GET не считается). */
    fun sent(method: String, path: String) {
        if (method != "GET" && OWN.containsMatchIn(path)) handAt = now()
    }

    /**
     * The map is cleared under the same lock the synchronized methods use.
     */
    fun reset() { handAt = 0; paying = false; synchronized(this) { fromByKey.clear() } }

    /**
     * True for 30000 ms after the last own request, e.g. handAt 50000 stays own until 79999.
     */
    private fun own() = handAt > 0L && now() - handAt < 30000L

    /**
     * Latest accepted start time per key such as "me", "subs" or "dev" plus the subscription id;
     * guarded by the object lock.
     */
    private val fromByKey = HashMap<String, Long>()

    /** Истинно, если не вошли в аккаунт, ответ начат раньше своего запроса
     *  или по этому ключу уже учтён более свежий. */
    private fun late(ctx: Context, what: String, from: Long): Boolean {
        if (!Api(ctx).loggedIn) return true
        // Data fetched before the own request may predate its effect, so it is ignored.
        if (from < handAt) return true
        if (from < (fromByKey[what] ?: 0L)) return true
        // Only accepted data advances the key, so an older reply arriving later loses at the check
        // above.
        fromByKey[what] = from
        return false
    }

    fun now() = SystemClock.elapsedRealtime()

    private fun tell(
        ctx: Context, flag: String, key: String,
        title: String, text: String,
        open: String, arg: Long = 0, quietly: Boolean = false
    ) {
        // Each kind of notice has its own setting, on by default.
        if (!Prefs.flag(ctx, flag, true)) return
        // Masks the hash to 20 bits, keeping ids between 100000 and 100000 + 0xfffff; the same key
        // always reuses one notification id.
        val id = 100000 + (key.hashCode() and 0xfffff)
        // The Inbox entry takes id "l" plus the number and a timestamp in seconds.
        if (quietly || own()) Inbox.add(
            ctx, Msg("l$id", title, text, open, arg, "", System.currentTimeMillis() / 1000, true, true)
        ) else Notifier.show(ctx, id, title, text, open, arg, Ping.night())
    }

    @Synchronized
    fun me(ctx: Context, m: Me, from: Long) {
        if (late(ctx, "me", from)) return
        val p = Notifier.prefs(ctx)
        // A stored balance counts only for the same account id; a missing "who" defaults to m.id,
        // so on first run bal is absent and last is -1.
        val last = if (p.getLong("who", m.id) == m.id) p.getLong("bal", -1) else -1L
        p.edit().putLong("who", m.id).putLong("bal", m.balanceKop).apply()
        // Runs only when a known balance grew, e.g. last 0 and now 50000 kopecks.
        if (last in 0 until m.balanceKop) Pay.done(ctx)

        if (last >= 0 && m.balanceKop > last)
            tell(ctx, "n_money", "money", "Баланс пополнен на ${rub(m.balanceKop - last)}",
                "Сейчас на балансе ${rub(m.balanceKop)}",
                "cabinet", quietly = paying && Notifier.visible)
    }

    @Synchronized
    fun subs(ctx: Context, l: List<Sub>, from: Long) {
        if (late(ctx, "subs", from)) return
        val p = Notifier.prefs(ctx)
        val e = p.edit()
        // On the very first pass end dates are only recorded, so existing subscriptions are not
        // announced as new.
        val baseline = p.getBoolean("subs_init", false)

        for (s in l) {
            e.putString("n_${s.id}", s.title)

            val end = s.end?.toEpochSecond()
            if (end != null) {
                val had = p.getLong("e_${s.id}", 0)
                when {
                    // No end stored for this id after the first pass means the subscription is
                    // new.
                    had == 0L && baseline ->
                        tell(ctx, "n_sub", "sub${s.id}",
                            "Подписка подключена",
                            "«${s.title}» действует до ${s.endText}.", "cabinet")

                    // Дата окончания сдвинулась позже больше чем на 12 часов — подписку продлили.
                    had > 0 && end > had + 12 * 3600 -> {
                        Notifier.cancelSub(ctx, s.id)
                        tell(ctx, "n_sub", "sub${s.id}",
                            "Оплата прошла, подписка продлена",
                            "«${s.title}» теперь действует до ${s.endText}.", "cabinet")
                    }
                }
                // Saved every pass, so each extension is reported once against the newest date.
                e.putLong("e_${s.id}", end)
            }

            val url = s.url
            if (url != null && url.startsWith("http")) {
                // Takes the last path segment without query or trailing slashes, e.g. "a/b/c/?x"
                // gives "c".
                val last = url.substringBefore('?').trimEnd('/').substringAfterLast('/').hashCode()
                // Хеш последней части ссылки сменился — ключ подписки перевыпущен.
                if (p.contains("u_${s.id}") && p.getInt("u_${s.id}", 0) != last) {
                    // Прежний список привязанных устройств больше не годится для сравнения.
                    e.remove("d_${s.id}")
                    tell(ctx, "n_dev", "key${s.id}",
                        "Ключ подписки перевыпущен",
                        "«${s.title}»: старая ссылка больше не работает. Откройте приложение, и этот телефон обновится сам. Остальные устройства подключите заново.",
                        "devices", s.id)
                }
                // The first stored hash raises no notice, because contains was false above.
                e.putInt("u_${s.id}", last)
            }
        }

        e.putBoolean("subs_init", true).apply()
    }

    @Synchronized
    @Throws(JSONException::class)
    fun devices(ctx: Context, sid: Long, l: List<Device>, total: Int, from: Long) {
        // По пустому или неполному списку не судим.
        if (l.isEmpty() || total > l.size) return
        // Each subscription's list is tracked under its own key.
        if (late(ctx, "dev$sid", from)) return

        val p = Notifier.prefs(ctx)
        val mine = Servers.hwid(ctx)
        // Unparsable stored JSON yields null, so this pass only saves a new baseline.
        val prev = p.getString("d_$sid", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        val name = p.getString("n_$sid", null)?.let { " «$it»" } ?: ""

        if (prev != null) {
            // This phone is skipped, and at most three notices are raised in each direction.
            l.filter { it.hwid != mine && !prev.has(it.hwid) }.take(3).forEach {
                tell(ctx, "n_dev", "add${it.hwid}",
                    "Подключено новое устройство",
                    "«${it.title}» теперь в подписке$name. Если это не вы, отвяжите его и перевыпустите ключ.", "devices", sid)
            }
            // Stored ids absent from the new list are reported with their saved titles.
            prev.keys().asSequence().toList()
                .filter { it != mine && l.none { d -> d.hwid == it } }
                .take(3).forEach {
                    tell(ctx, "n_dev", "del$it",
                        "Устройство отвязано",
                        "«${prev.optString(it)}» больше не в подписке$name.", "devices", sid)
                }
        }
        // Запоминаем текущий список: hwid -> название.
        val m = JSONObject(); l.forEach { m.put(it.hwid, it.title) }
        // Replaces the baseline only after comparing; subs removes it when the key is reissued.
        p.edit().putString("d_$sid", m.toString()).apply()
    }
}
