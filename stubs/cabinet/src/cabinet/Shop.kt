/*
 * Stand-in for the cabinet backend's subscription and money part, which can't be had here:
 * subscriptions (list, one, trial once per account, renew, tariffs with quote and purchase,
 * autopay, traffic), devices (list, rename, delete, extra places, reduction), the connection link
 * and its revocation, the balance (payment methods, top-up, pending payments, transactions),
 * promo codes and discounts, gifts, referral and loyalty. Billing is a plain stand-in: the balance
 * starts at 0, a top-up makes a payment that nothing here pays (see Store), and whatever the
 * balance can't cover answers 402 with missing_kopeks.
 */
package cabinet

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Adds the subscription, tariff, device, balance, promo, gift and referral routes to a
 * CabinetServer through on(). Each handler runs as a Call extension under the store's lock, and a
 * thrown Fail becomes that status with its detail. Most handlers take the caller's subscription
 * named by subscription_id, else the first active one, else the first. Renew and purchase store
 * their answer under operation_id or checkout_id and give it back for a repeated key. A purchase
 * naming a quote_id gets 409 unless that quote is unexpired and matches in account, tariff, days,
 * devices and total.
 */
private fun ruDate(t: Instant) = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ru")).format(t.atZone(ZoneId.of("Europe/Moscow")))

private fun label(days: Int) = when (days) { 30 -> "1 месяц"; 90 -> "3 месяца"; 180 -> "6 месяцев"; 365 -> "1 год"; else -> "$days дней" }

fun subJson(s: Sub): JSONObject = JSONObject().put("id", s.id)
    .put("status", if (!s.active) "expired" else if (s.trial) "trial" else "active").put("is_trial", s.trial)
    .put("tariff_id", s.tariff.id).put("tariff_name", s.tariff.name).put("end_date", iso(s.end))
    .put("device_limit", s.devices).put("connected_devices", s.hwids.size)
    // Трафик через заглушку не идёт: расход честно нулевой.
    .put("traffic_used_gb", 0.0).put("traffic_limit_gb", s.tariff.trafficGb)
    .put("autopay_enabled", s.autopay).put("autopay_days_before", s.autopayDays)
    .put("subscription_url", s.url).put("is_active", s.active).put("is_expired", !s.active)

/** The subscription named by ?subscription_id (the caller's own), or the caller's main one. */
fun Call.sub(): Sub {
    val sid = query["subscription_id"]?.toLongOrNull() ?: body.optLong("subscription_id").takeIf { it > 0 }
    val mine = st.subsOf(me)
    if (sid != null) return mine.firstOrNull { it.id == sid } ?: throw Fail(404, "Подписка не найдена")
    return mine.firstOrNull { it.active } ?: mine.firstOrNull() ?: throw Fail(404, "У вас нет подписки")
}

private fun Call.tariff(id: Any?): Tariff =
    st.tariffs.firstOrNull { it.forSale && it.id.toString() == id?.toString() } ?: throw Fail(404, "Тариф не найден")

private fun daysLeft(s: Sub) = ChronoUnit.HOURS.between(Instant.now(), s.end).let { (it + 23) / 24 }.coerceAtLeast(0)

/** Price of [n] extra places until the end of the subscription; 400 when it can't be had. */
private fun Call.placesPrice(s: Sub, n: Int): Long {
    if (s.trial) throw Fail(400, "На пробном периоде места не докупаются")
    if (!s.active) throw Fail(400, "Подписка неактивна. Сначала продлите её.")
    if (n < 1) throw Fail(400, "Укажите число мест")
    if (s.devices + n > s.tariff.maxDevices) throw Fail(400, "В этом тарифе не больше ${s.tariff.maxDevices} мест")
    return (s.tariff.devicePriceKop * daysLeft(s) / 30).coerceAtLeast(100) * n
}

private fun Call.reduction(s: Sub): Pair<String, String>? = when {
    !s.active -> "no_active_subscription" to "Подписка неактивна"
    s.trial -> "trial" to "На пробном периоде уменьшить число мест нельзя"
    s.devices <= s.tariff.baseDevices -> "at_minimum" to "Already at minimum device limit"
    else -> null
}

private fun payJson(p: Payment) = JSONObject().put("id", p.id).put("method", p.method).put("amount_kopeks", p.amount)
    .put("is_paid", p.paid).put("is_checkable", !p.paid).put("status", if (p.paid) "paid" else "pending")
    .put("created_at", iso(p.created)).put("payment_url", "$SITE/__pay/${p.id}")

private fun giftJson(g: Gift) = JSONObject().put("id", g.code).put("gift_code", if (g.status == "pending") "" else g.code)
    .put("cabinet_claim_url", if (g.status == "pending") "" else "$SITE/gift/${g.code}")
    .put("bot_claim_url", if (g.status == "pending") "" else "https://t.me/garsatro_stub_bot?start=gift_${g.code}")
    .put("tariff_name", g.tariff.name).put("period_days", g.days).put("device_limit", g.tariff.baseDevices)
    .put("status", g.status).put("created_at", iso(g.created)).put("gift_recipient_value", g.recipientValue ?: "")
    .put("activated_by_username", g.activatedBy?.let { it.username ?: it.email?.substringBefore("@") } ?: "")
    .put("sender_display", g.buyer.firstName ?: g.buyer.username ?: g.buyer.email?.substringBefore("@") ?: "")

private fun method(st: Store, id: String): JSONObject? =
    (0 until st.payMethods.length()).map { st.payMethods.getJSONObject(it) }.firstOrNull { it.optString("id") == id }

fun shop(srv: CabinetServer) = with(srv) {
    // === Подписки ===

    on("GET", "subscriptions") {
        JSONObject().put("multi_tariff_enabled", true).put("subscriptions", JSONArray(st.subsOf(me).map(::subJson)))
    }
    on("GET", "subscription") {
        if (query["subscription_id"] == null && st.subsOf(me).isEmpty()) return@on JSONObject().put("has_subscription", false)
        JSONObject().put("has_subscription", true).put("subscription", subJson(sub()))
    }
    on("GET", "subscription/connection-link") { JSONObject().put("subscription_url", sub().url) }
    on("POST", "subscription/revoke") {
        val s = sub()
        s.link = newToken(32); s.uuid = java.util.UUID.randomUUID().toString()
        JSONObject().put("success", true).put("subscription_url", s.url)
    }
    on("POST", "subscription/refresh-traffic") {
        val s = sub()
        JSONObject().put("traffic_used_gb", 0.0).put("lifetime_used_gb", 0.0).put("traffic_limit_gb", s.tariff.trafficGb)
    }
    on("POST", "subscription/trial") {
        if (me.trialUsed || st.subsOf(me).isNotEmpty()) throw Fail(400, "Пробный период уже использован")
        me.trialUsed = true
        val s = Sub(st.next(), me, st.trialTariff, Instant.now().plus(3, ChronoUnit.DAYS), 1, true).also { st.subs.add(it) }
        JSONObject().put("success", true).put("subscription", subJson(s))
    }
    on("PATCH", "subscription/autopay") {
        val s = sub()
        if (s.trial) throw Fail(400, "Автопродление недоступно на пробном периоде")
        val days = body.optInt("days_before", s.autopayDays)
        if (days !in 1..14) throw Fail(400, "Выберите от 1 до 14 дней")
        s.autopay = body.optBoolean("enabled"); s.autopayDays = days
        JSONObject().put("success", true).put("subscription", subJson(s))
    }
    on("GET", "subscription/renewal-options") {
        val s = sub()
        if (s.trial) return@on JSONArray()
        JSONArray(s.tariff.prices.keys.sorted().map { d ->
            JSONObject().put("period_days", d).put("price_kopeks", st.price(me, s.tariff, d, s.devices))
                .put("original_price_kopeks", st.fullPrice(s.tariff, d, s.devices)).put("discount_percent", st.percent(me, d))
                .put("is_highlighted", d == 90)
        })
    }
    on("POST", "subscription/renew") {
        val s = sub(); val days = body.optInt("period_days")
        st.operations[s("operation_id")]?.let { return@on it }
        if (s.trial) throw Fail(400, "Пробный период не продлевается: выберите тариф")
        val price = st.price(me, s.tariff, days, s.devices) ?: throw Fail(400, "Нет такого срока")
        // Сверка с тем, что видел клиент: подписку уже продлили — ответ устарел.
        parseTime(s("expected_end_date"))?.let { if (Math.abs(ChronoUnit.SECONDS.between(it, s.end)) > 1) throw Fail(409, "Подписка уже продлена. Обновите данные") }
        st.charge(me, price, "subscription_payment", "Продление подписки «${s.tariff.name}» на ${label(days)}")
        st.useDiscount(me, days)
        s.extend(days)
        JSONObject().put("success", true).put("message", "Подписка продлена до ${ruDate(s.end)}").put("subscription", subJson(s))
            .also { r -> s("operation_id").takeIf { it.isNotEmpty() }?.let { st.operations[it] = r } }
    }

    // === Тарифы ===

    on("GET", "subscription/purchase-options") {
        val a = me
        JSONObject().put("sales_mode", "tariffs").put("balance_kopeks", st.balance(a)).put("tariffs", JSONArray(st.tariffs.map { t ->
            JSONObject().put("id", t.id).put("name", t.name).put("description", t.description).put("is_available", true)
                .put("is_purchased", st.subsOf(a).any { it.tariff === t && it.active }).put("is_highlighted", t.highlighted)
                .put("is_unlimited_traffic", t.trafficGb == 0).put("traffic_limit_gb", t.trafficGb)
                .put("traffic_limit_label", if (t.trafficGb == 0) "Безлимит" else "${t.trafficGb} ГБ")
                .put("base_device_limit", t.baseDevices).put("device_limit", t.baseDevices).put("device_price_kopeks", t.devicePriceKop)
                .put("periods", JSONArray(t.prices.keys.sorted().map { d ->
                    JSONObject().put("days", d).put("label", label(d)).put("price_kopeks", st.price(a, t, d, t.baseDevices))
                        .put("original_price_kopeks", st.fullPrice(t, d, t.baseDevices)).put("base_tariff_price_kopeks", st.price(a, t, d, t.baseDevices))
                        .put("extra_devices_cost_kopeks", 0).put("discount_percent", st.percent(a, d)).put("is_highlighted", d == 90)
                }))
        }))
    }
    fun Call.priced(): Triple<Tariff, Int, Int> {
        val t = tariff(body.opt("tariff_id")); val days = body.optInt("period_days")
        if (days !in t.prices) throw Fail(400, "Нет такого срока")
        val n = body.optInt("selected_device_limit", t.baseDevices)
        if (n !in t.baseDevices..t.maxDevices) throw Fail(400, "Можно выбрать от ${t.baseDevices} до ${t.maxDevices} устройств")
        return Triple(t, days, n)
    }
    on("POST", "subscription/purchase-tariff/preview") {
        val (t, days, n) = priced()
        val total = st.price(me, t, days, n)!!
        val q = Quote(newToken(16), me, t, days, n, total).also { st.quotes[it.id] = it }
        JSONObject().put("quote_id", q.id).put("total_kopeks", total).put("base_price_kopeks", st.price(me, t, days, t.baseDevices))
            .put("extra_devices_cost_kopeks", total - st.price(me, t, days, t.baseDevices)!!).put("discount_percent", st.percent(me, days))
            .put("balance_kopeks", st.balance(me)).put("missing_kopeks", (total - st.balance(me)).coerceAtLeast(0)).put("expires_at", iso(q.until))
    }
    on("POST", "subscription/purchase-tariff") {
        val key = s("checkout_id")
        if (key.isNotEmpty()) st.operations[key]?.let { return@on it }
        val (t, days, n) = priced()
        val price = st.price(me, t, days, n)!!
        if (s("quote_id").isNotEmpty()) {
            val q = st.quotes[s("quote_id")]
            // Котировка держит цену 10 минут и только на то, что в ней посчитано.
            if (q == null || q.account !== me || q.until.isBefore(Instant.now()) || q.tariff !== t || q.days != days || q.devices != n || q.total != price)
                throw Fail(409, JSONObject().put("code", "quote_stale").put("message", "Цена изменилась. Проверьте новую сумму"))
        }
        st.charge(me, price, "subscription_payment", "Покупка тарифа «${t.name}» на ${label(days)}")
        st.quotes.remove(s("quote_id"))
        st.useDiscount(me, days)
        val s = st.grant(me, t, days, n)
        JSONObject().put("success", true).put("subscription_id", s.id).put("subscription", subJson(s))
            .put("message", "Тариф «${t.name}» подключён").also { if (key.isNotEmpty()) st.operations[key] = it }
    }

    // === Устройства ===

    on("GET", "subscription/devices") {
        val s = sub()
        JSONObject().put("devices", JSONArray(s.hwids.values.map { d ->
            JSONObject().put("hwid", d.hwid).put("platform", d.platform).put("device_model", d.model)
                .put("local_name", d.name ?: JSONObject.NULL).put("created_at", iso(d.created))
        })).put("total", s.hwids.size).put("device_limit", s.devices)
    }
    on("GET", "subscription/devices/price") {
        val s = sub(); val n = query["devices"]?.toIntOrNull() ?: 1
        val total = placesPrice(s, n)
        JSONObject().put("devices", n).put("price_per_device_kopeks", total / n).put("total_price_kopeks", total).put("total_kopeks", total)
            .put("days_left", daysLeft(s)).put("current_device_limit", s.devices).put("new_device_limit", s.devices + n)
            .put("max_device_limit", s.tariff.maxDevices).put("balance_kopeks", st.balance(me))
            .put("missing_kopeks", (total - st.balance(me)).coerceAtLeast(0))
    }
    on("POST", "subscription/devices/purchase") {
        val s = sub(); val n = body.optInt("devices")
        val total = placesPrice(s, n)
        st.charge(me, total, "device_purchase", "Дополнительные места: $n в подписке «${s.tariff.name}»")
        s.devices += n
        JSONObject().put("success", true).put("message", "Добавлено мест: $n").put("device_limit", s.devices)
    }
    on("GET", "subscription/devices/reduction-info") {
        val s = sub(); val why = reduction(s)
        JSONObject().put("available", why == null).put("reason_code", why?.first ?: JSONObject.NULL).put("reason", why?.second ?: JSONObject.NULL)
            .put("current_device_limit", s.devices).put("min_device_limit", s.tariff.baseDevices).put("connected_devices_count", s.hwids.size)
    }
    on("POST", "subscription/devices/reduce") {
        val s = sub(); val n = body.optInt("new_device_limit")
        reduction(s)?.let { throw Fail(400, it.second) }
        if (n < s.tariff.baseDevices) throw Fail(400, "Already at minimum device limit")
        if (n < s.hwids.size) throw Fail(400, "Сначала отвяжите лишние устройства: подключено ${s.hwids.size}")
        if (n >= s.devices) throw Fail(400, "Новое число мест должно быть меньше текущего")
        s.devices = n
        JSONObject().put("success", true).put("device_limit", n)
    }
    on("DELETE", "subscription/devices/*") {
        sub().hwids.remove(arg(2)) ?: throw Fail(404, "Устройство не найдено"); null
    }
    on("PATCH", "subscription/devices/*/name") {
        val d = sub().hwids[arg(2)] ?: throw Fail(404, "Устройство не найдено")
        if (s("name").length > 40) throw Fail(400, "Имя длиннее 40 символов")
        d.name = s("name").ifEmpty { null }; null
    }

    // === Баланс ===

    on("GET", "balance/payment-methods") { st.payMethods }
    on("POST", "balance/topup") {
        val m = method(st, s("payment_method"))?.takeIf { it.optString("id") != "balance" } ?: throw Fail(400, "Неизвестный способ оплаты")
        val kop = body.optLong("amount_kopeks")
        if (kop !in m.optLong("min_amount_kopeks")..m.optLong("max_amount_kopeks"))
            throw Fail(400, "Сумма должна быть от ${m.optLong("min_amount_kopeks") / 100} до ${m.optLong("max_amount_kopeks") / 100} ₽")
        val opts = m.getJSONArray("options").let { a -> (0 until a.length()).map { a.getJSONObject(it).optString("id") } }
        val opt = s("payment_option").ifEmpty { null }
        if ((opts.isNotEmpty() && opt !in opts) || (opts.isEmpty() && opt != null)) throw Fail(400, "Выберите вариант оплаты")
        val p = Payment(st.next(), me, m.optString("id"), kop, "topup").also { st.payments[it.id] = it }
        payJson(p).put("payment_id", p.id)
    }
    on("GET", "balance/pending-payments/*/latest") {
        val p = st.payments.values.lastOrNull { it.account === me && it.method == arg(2) } ?: throw Fail(404, "Not Found")
        payJson(p)
    }
    on("POST", "balance/pending-payments/*/*/check") {
        val p = st.payments[arg(3).toLongOrNull()]?.takeIf { it.account === me && it.method == arg(2) } ?: throw Fail(404, "Платёж не найден")
        JSONObject().put("payment", payJson(p))
    }
    on("GET", "balance/transactions") {
        val a = me
        val per = (query["per_page"]?.toIntOrNull() ?: 30).coerceIn(1, 100); val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val all = (st.payments.values.filter { it.account === a && it.kind == "topup" }.map { p ->
            p.created to JSONObject().put("id", "p${p.id}").put("type", "deposit").put("amount_kopeks", p.amount).put("is_completed", p.paid)
                .put("description", "Пополнение баланса (${method(st, p.method)?.optString("name")?.replace(Regex("^[^\\p{L}]+"), "") ?: p.method})")
                .put("created_at", iso(p.created))
        } + st.charges.filter { it.account === a }.mapIndexed { i, c ->
            c.at to JSONObject().put("id", "c$i").put("type", c.type).put("amount_kopeks", -c.amount).put("is_completed", true)
                .put("description", c.description).put("created_at", iso(c.at))
        }).sortedByDescending { it.first }.map { it.second }
        JSONObject().put("items", JSONArray(all.drop((page - 1) * per).take(per))).put("total", all.size).put("page", page)
            .put("per_page", per).put("pages", ((all.size + per - 1) / per).coerceAtLeast(1))
    }

    // === Промокоды и скидки ===

    on("GET", "promo/active-discount") {
        val d = st.discount(me) ?: return@on JSONObject().put("is_active", false).put("discount_percent", 0)
        JSONObject().put("is_active", true).put("discount_percent", d.percent).put("source", "promocode:${d.code}").put("expires_at", iso(d.until))
    }
    on("POST", "promocode/activate") {
        val a = me; val now = Instant.now()
        fun no(code: String, text: String): Nothing = throw Fail(400, JSONObject().put("code", code).put("message", text))
        val p = st.promos.firstOrNull { it.code.equals(s("code"), true) } ?: no("not_found", "Такого промокода нет")
        when {
            !p.enabled -> no("inactive", "Промокод отключён")
            p.from != null && p.from.isAfter(now) -> no("not_yet_valid", "Промокод ещё не начал действовать")
            p.until != null && p.until.isBefore(now) -> no("expired", "Срок действия промокода закончился")
            a.id in p.usedBy -> no("already_used_by_user", "Вы уже активировали этот промокод")
            p.usedBy.size >= p.maxUses -> no("used", "Промокод уже использовали максимальное число раз")
        }
        val bonus = if (p.kind == "discount") {
            if (st.discount(a) != null) no("active_discount_exists", "У вас уже есть активная скидка")
            a.discount = Discount(p.percent, p.code, p.periods, now.plus(7, ChronoUnit.DAYS))
            "Скидка ${p.percent}% на следующую покупку"
        } else {
            val sid = body.optLong("subscription_id").takeIf { it > 0 }
            val s = if (sid != null) st.subsOf(a).firstOrNull { it.id == sid } ?: no("subscription_not_found", "Подписка не найдена")
                else st.subsOf(a).firstOrNull { it.active && !it.trial } ?: no("no_subscription_for_days", "Для этого промокода нужна подписка")
            s.end = s.end.plus(p.days.toLong(), ChronoUnit.DAYS)
            "+${p.days} дней к подписке «${s.tariff.name}»"
        }
        p.usedBy.add(a.id); st.promoUses.add(PromoUse(a, p))
        JSONObject().put("success", true).put("message", "Промокод применён").put("bonus_description", bonus)
    }
    on("GET", "promocode/history") {
        val a = me
        JSONObject().put("items", JSONArray(st.promoUses.filter { it.account === a }.reversed().map { u ->
            val p = u.promo
            val d = a.discount?.takeIf { it.code == p.code }
            JSONObject().put("code", p.code).put("type", p.kind).put("discount_percent", p.percent).put("subscription_days", p.days)
                .put("balance_bonus_kopeks", 0).put("activated_at", iso(u.at))
                .put("status", when { d == null || d.used -> "used"; d.until.isBefore(Instant.now()) -> "expired"; else -> "active" })
        }))
    }
    on("GET", "promo/loyalty-tiers") {
        val a = me; val spent = st.spent(a); val cur = st.tier(a)
        val next = st.tiers.firstOrNull { it.second > spent }
        JSONObject().put("current_spent_rubles", spent / 100.0).put("current_tier_name", cur.first)
            .put("next_tier_name", next?.first ?: "").put("next_tier_threshold_rubles", (next?.second ?: spent) / 100.0)
            .put("progress_percent", if (next == null) 100 else (spent - cur.second) * 100 / (next.second - cur.second))
            .put("tiers", JSONArray(st.tiers.map { t ->
                JSONObject().put("name", t.first).put("threshold_rubles", t.second / 100.0).put("is_current", t === cur)
                    .put("is_achieved", spent >= t.second).put("period_discounts", JSONObject(t.third.mapKeys { it.key.toString() }))
            }))
    }

    // === Подарки ===

    on("GET", "gift/config") {
        JSONObject().put("is_enabled", true).put("balance_kopeks", st.balance(me)).put("tariffs", JSONArray(st.tariffs.map { t ->
            JSONObject().put("id", t.id).put("name", t.name).put("description", t.description).put("traffic_limit_gb", t.trafficGb)
                .put("device_limit", t.baseDevices).put("is_highlighted", t.highlighted)
                .put("periods", JSONArray(st.giftDays.filter { it in t.prices }.map { d ->
                    JSONObject().put("days", d).put("price_kopeks", t.prices[d]).put("original_price_kopeks", t.prices[d])
                }))
        })).put("payment_methods", JSONArray((0 until st.payMethods.length()).map { st.payMethods.getJSONObject(it) }.map { m ->
            JSONObject().put("method_id", m.getString("id")).put("display_name", m.getString("name")).put("description", m.optString("description"))
        }))
    }
    on("POST", "gift/purchase") {
        val t = tariff(body.opt("tariff_id")); val days = body.optInt("period_days")
        if (days !in st.giftDays || days !in t.prices) throw Fail(400, "Нет такого срока")
        val to = s("recipient_type").ifEmpty { null }
        if (to != null && (to !in listOf("telegram", "email") || s("recipient_value").isEmpty() || (to == "email" && !EMAIL.matches(s("recipient_value")))))
            throw Fail(400, "Проверьте получателя подарка")
        val price = t.prices[days]!!
        val pay = if (s("payment_mode") == "balance" || s("payment_method") == "balance") {
            st.charge(me, price, "gift_purchase", "Подарок «${t.name}» на ${label(days)}"); null
        } else {
            val m = method(st, s("payment_method")) ?: throw Fail(400, "Неизвестный способ оплаты")
            Payment(st.next(), me, m.getString("id"), price, "gift").also { st.payments[it.id] = it }
        }
        val g = Gift("GIFT-" + newToken(8).uppercase(), me, t, days, pay, to, s("recipient_value").ifEmpty { null }, s("gift_message").ifEmpty { null })
        st.gifts.add(g)
        if (pay != null) return@on JSONObject().put("payment_url", "$SITE/__pay/${pay.id}").put("status", g.status)
        if (to == "email") st.mail(g.recipientValue!!, "Вам подарок", "code=${g.code} link=$SITE/gift/${g.code}")
        if (to == "telegram") st.mail("telegram:${g.recipientValue}", "Вам подарок", "code=${g.code}")
        giftJson(g).put("success", true)
    }
    on("POST", "gift/activate") {
        val g = st.gifts.firstOrNull { it.code.equals(s("code"), true) } ?: throw Fail(404, "Подарок с таким кодом не найден")
        when (g.status) {
            "pending" -> throw Fail(400, "Подарок ещё не оплачен")
            "activated" -> throw Fail(400, "Подарок уже активирован")
        }
        val s = st.grant(me, g.tariff, g.days, g.tariff.baseDevices)
        g.activatedBy = me
        JSONObject().put("success", true).put("tariff_name", g.tariff.name).put("period_days", g.days).put("subscription_id", s.id)
    }
    on("GET", "gift/*") {
        val list = when (arg(1)) {
            "sent" -> st.gifts.filter { it.buyer === me }
            "received" -> st.gifts.filter { it.activatedBy === me }
            else -> throw Fail(404, "Not Found")
        }
        JSONObject().put("items", JSONArray(list.reversed().map(::giftJson)))
    }

    // === Рефералка ===

    fun Call.friends() = st.accounts.filter { it.referrer == me.id }
    fun Call.earned() = friends().sumOf { st.paid(it) } / 10
    on("GET", "referral") {
        val code = me.referralCode
        JSONObject().put("referral_code", code).put("referral_link", "https://vpn-site.example/?ref=$code")
            .put("bot_referral_link", "https://t.me/garsatro_stub_bot?start=$code").put("total_referrals", friends().size)
            .put("active_referrals", friends().count { f -> st.subsOf(f).any { it.active } }).put("commission_percent", 10)
            .put("total_earnings_rubles", earned() / 100.0).put("total_earnings_days", 0).put("available_balance_rubles", earned() / 100.0)
    }
    on("GET", "referral/terms") {
        JSONObject().put("commission_percent", 10).put("minimum_topup_rubles", 100).put("first_topup_bonus_rubles", 0).put("inviter_bonus_rubles", 0)
    }
    on("GET", "referral/list") {
        val per = query["per_page"]?.toIntOrNull() ?: 20
        JSONObject().put("items", JSONArray(friends().take(per).map { f ->
            JSONObject().put("id", f.id).put("first_name", f.firstName ?: "").put("username", f.username ?: "").put("created_at", iso(f.created))
                .put("has_subscription", st.subsOf(f).any { it.active }).put("has_paid", st.payments.values.any { it.account === f && it.paid })
        })).put("total", friends().size)
    }
}
