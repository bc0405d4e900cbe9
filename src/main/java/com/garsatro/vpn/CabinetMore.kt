/*
 * Wraps the personal-cabinet HTTP API as suspend extensions on Cabinet, one per screen: discounts,
 * tariff purchase, device reduction, gifts, referrals, loyalty, promo history, news, sign-in
 * codes, sessions and traffic. Each call goes through api.obj or api.call and turns the JSON reply
 * into app models, using the shared helpers at the top for arrays, numbers, rubles-to-kopecks and
 * Russian dates. Some calls need a fixed order: quote comes before buyTariff, and twofaStart or
 * secureStart comes before the matching confirm call. Several readers turn failures into null or
 * an empty list, but they rethrow status 401 so that an expired login still reaches the caller.
 */
package com.garsatro.vpn

import java.net.URLEncoder
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps only the elements that are JSON objects and drops all others, so a mixed array [{...}, 5,
 * null] gives one item. A null receiver gives an empty list, which lets callers chain straight
 * from optJSONArray.
 */
fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList()
    else (0 until length()).mapNotNull { optJSONObject(it) }

// Число из JSON; отсутствующее или NaN — 0
private fun JSONObject.num(k: String): Double = optDouble(k, 0.0).let { if (it.isNaN()) 0.0 else it }

/**
 * Rounds to the nearest kopeck instead of truncating, so 10.5 rubles becomes 1050 kopecks.
 */
private fun kopOfRub(r: Double): Long = Math.round(r * 100)

/**
 * Moves the instant into the device's time zone before formatting, so the calendar day matches
 * local time. Month names come from the Russian locale. A null date gives an empty string, and the
 * callers pass that on as a blank label.
 */
fun dayText(d: OffsetDateTime?, pattern: String = "d MMMM yyyy"): String =
    d?.atZoneSameInstant(ZoneId.systemDefault())
        ?.format(DateTimeFormatter.ofPattern(pattern, Locale("ru"))) ?: ""

// === Промо-коды: тексты ошибок активации ===

val PROMO_ERRORS = mapOf(
    "not_found" to "Такого промокода нет. Проверьте, правильно ли он введён.",
    "expired" to "Срок действия промокода закончился.",
    "inactive" to "Промокод отключён.",
    "not_yet_valid" to "Промокод ещё не начал действовать.",
    "used" to "Промокод уже использовали максимальное число раз.",
    "already_used_by_user" to "Вы уже активировали этот промокод.",
    "active_discount_exists" to "У вас уже есть активная скидка. Сначала используйте её.",
    "no_subscription_for_days" to "Этот промокод добавляет дни, для него нужна подписка.",
    "subscription_not_found" to "Подписка не найдена.",
    "not_first_purchase" to "Промокод только для первой покупки.",
    "daily_limit" to "Слишком много активаций за сегодня. Попробуйте завтра.",
    "trial_subscription_exists" to "У вас уже есть подписка, пробный промокод не подойдёт.",
    "trial_provisioning_failed" to "Не получилось выдать пробный период. Попробуйте позже.",
    "traffic_not_applicable" to "Промокод даёт только трафик, а у вас уже безлимит.",
)

/**
 * Looks inside "detail" when the error body has such an object, and otherwise reads the top level.
 * The first positive value among the three key names wins. For example,
 * {"detail":{"missing_kopeks":15000}} returns 15000. A body that is not an object, or has no
 * positive value under these keys, returns 0.
 */
fun missingKop(e: ApiError): Long {
    val err = (e.body as? JSONObject)?.let { it.optJSONObject("detail") ?: it } ?: return 0
    return listOf("missing_amount", "missing_kopeks", "missing_amount_kopeks")
        .firstNotNullOfOrNull { err.optLong(it, 0).takeIf { v -> v > 0 } } ?: 0
}

/**
 * Reads the code only from the nested "detail" object, never from the top level. Any other body
 * shape gives an empty string.
 */
fun errorCode(e: ApiError): String = ((e.body as? JSONObject)
    ?.optJSONObject("detail")?.let { str(it, "code") }) ?: ""

// === Скидка ===

suspend fun Cabinet.offer(): Offer? { return try {
    // Failures of this request, or a non-object reply, end in the catch below rather than in the
    // caller.
    val d = api.obj("GET", "/promo/active-discount")
    val pct = d.optInt("discount_percent")
    // An inactive discount, or a percentage of zero or less, means there is no offer at all.
    if (!d.optBoolean("is_active") || pct <= 0) return null
    val source = str(d, "source")
    // Cuts the 10-character prefix without regard to case, so "promocode:SPRING" gives "SPRING".
    // Discounts from any other source get an empty code and no period lookup.
    val code = if (source.startsWith("promocode:", true)) source.substring(10) else ""
    // Периоды, к которым применим промокод, — из конфига сайта
    val periods = if (code.isEmpty()) null
        else siteJson("api/promo-periods.php")?.optJSONObject("rules")?.optJSONArray(code.lowercase())
    // Caps the percentage at 100. The rules are looked up by the lowercased code, so for code
    // "SPRING", rules {"spring":[30,90]} give periods [30, 90]. A missing or empty array gives
    // null periods.
    Offer(pct.coerceAtMost(100), code, isoDate(str(d, "expires_at")),
        periods?.takeIf { it.length() > 0 }?.let { a -> (0 until a.length()).map { a.optInt(it) } })
} catch (e: Exception) {
    // Any other failure just hides the offer. Status 401 is rethrown so the login flow can react.
    val err = e.api()
    if (err.status == 401) throw err
    null
} }

// JSON с сайта: зеркала пробуются по очереди; null, если ни одно не ответило
suspend fun siteJson(path: String): JSONObject? = withContext(Dispatchers.IO) {
    // Tries the two base addresses in this order and returns at the first that succeeds.
    for (base in listOf("https://primary.example/", "https://mirror.example/")) {
        try {
            val text = http.newCall(Request.Builder().url(base + path).build())
                .execute().use { if (it.isSuccessful) it.body?.string() else null } ?: continue
            // Text that is not valid JSON throws, and the catch below then tries the next base.
            return@withContext JSONObject(text)
        } catch (e: Exception) {
            // пробуем следующее зеркало
        }
    }
    // Reached only when every base failed.
    null
}

// === Покупка тарифа ===

suspend fun Cabinet.tariffs(): List<Tariff>? {
    val o = api.obj("GET", "/subscription/purchase-options")
    // Any sales mode other than "tariffs" returns null, which tells the caller this purchase
    // screen does not apply.
    if (str(o, "sales_mode") != "tariffs") return null
    // A tariff counts as available unless it says otherwise. Entries with a null id are dropped,
    // because the id is sent back when pricing and buying.
    return o.optJSONArray("tariffs").objs().filter { it.optBoolean("is_available", true) && !it.isNull("id") }.map { t ->
        val baseLimit = t.optInt("base_device_limit").takeIf { it > 0 }
            ?: t.optInt("device_limit", 1).coerceAtLeast(1)
        // Keeps the id as its raw JSON value, number or string, so that quote and buyTariff send
        // it back in the same form.
        val rawId = t.get("id")
        Tariff(
            id = rawId,
            name = planTitle(str(t, "name")),
            desc = str(t, "description"),
            highlight = t.optBoolean("is_highlighted"),
            purchased = t.optBoolean("is_purchased"),
            traffic = if (t.optBoolean("is_unlimited_traffic")) "Безлимит" else str(t, "traffic_limit_label").ifEmpty { "Трафик по тарифу" },
            base = baseLimit, start = maxOf(baseLimit, t.optInt("device_limit")),
            devPrice = t.optLong("device_price_kopeks"),
            periods = t.optJSONArray("periods").objs().map { p ->
                val total = p.optLong("price_kopeks")
                // Чистая цена слотов (extra_devices_cost_kopeks когда пришёл; иначе total − base)
                val extraPart = when {
                    // Prefers the explicit extra-devices cost and otherwise derives it from the
                    // base price. For example, total 50000 and base 40000 give 10000. Without
                    // either field the slot price is 0. The result is then clamped to between 0
                    // and total.
                    p.has("extra_devices_cost_kopeks") && !p.isNull("extra_devices_cost_kopeks") ->
                        p.optLong("extra_devices_cost_kopeks")
                    p.has("base_tariff_price_kopeks") && !p.isNull("base_tariff_price_kopeks") ->
                        total - p.optLong("base_tariff_price_kopeks")
                    else -> 0L
                }
                BuyPeriod(
                    days = p.optInt("days"),
                    label = str(p, "label").ifEmpty { periodLabel(p.optInt("days")) },
                    price = total,
                    carried = extraPart.coerceIn(0, total),
                    original = p.optLong("original_price_kopeks"),
                    highlight = p.optBoolean("is_highlighted"))
            })
    }
}

/** Цена по выбранному числу устройств; null, если выбор устройств недоступен (405, 404 Not Found, 409). */
suspend fun Cabinet.quote(t: Tariff, days: Int, devices: Int): Quote? = try {
    // The preview prices the chosen device count for one tariff and period. Its quote_id is what
    // buyTariff sends to hold that price.
    val r = JSONObject().put("tariff_id", t.id).put("period_days", days)
        .put("selected_device_limit", devices)
    val o = api.obj("POST", "/subscription/purchase-tariff/preview", r)
    Quote(str(o, "quote_id"), o.optLong("total_kopeks"), o.optLong("missing_kopeks"))
} catch (e: Exception) {
    val err = e.api()
    // Only these three replies mean device selection is switched off, and they return null. A 404
    // with any other detail, and every other error, is rethrown.
    if (err.status == 405
        || (err.status == 404 && ((err.body as? JSONObject)?.let { str(it, "detail") } == "Not Found"))
        || (err.status == 409 && errorCode(err) == "device_selection_not_available")) null else throw err
}

/** Покупка тарифа. Возвращает subscription_id. */
suspend fun Cabinet.buyTariff(t: Tariff, days: Int, devices: Int, q: Quote?, checkoutId: String): Long {
    val r = JSONObject().put("tariff_id", t.id).put("period_days", days)
    // Without a quote, only tariff and period are sent, so the purchase goes ahead without a
    // selected device count. The quote id and checkout id are sent only together with the device
    // count.
    if (q != null) r.put("selected_device_limit", devices).put("quote_id", q.id).put("checkout_id", checkoutId)
    val o = api.obj("POST", "/subscription/purchase-tariff", r)
    // Prefers a positive id inside the nested subscription object and otherwise falls back to
    // top-level subscription_id. When both are missing the result is 0.
    return o.optJSONObject("subscription")?.optLong("id")?.takeIf { it > 0 } ?: o.optLong("subscription_id")
}

// === Доп.устройства: уменьшение ===

suspend fun Cabinet.reduceInfo(s: Sub): ReduceInfo {
    val o = api.obj("GET", "/subscription/devices/reduction-info${Api.q(s.id)}")
    // A missing or zero current limit from the server falls back to the subscription's own device
    // limit.
    val current = o.optInt("current_device_limit").takeIf { it > 0 } ?: s.deviceLimit
    val minimum = o.optInt("min_device_limit").coerceAtLeast(1)
    val connected = o.optInt("connected_devices_count")
    // The larger of the minimum and the number of connected devices. The branches below compare it
    // with current − 1, the first value a reduction would offer.
    val maxSelectable = maxOf(minimum, connected)
    var hint: String? = null
    // When the server says a reduction is unavailable, its reason code picks the hint. For codes
    // not handled here, the server's own reason text is used, and a generic sentence if that is
    // empty.
    if (!o.optBoolean("available", true)) {
        hint = when (str(o, "reason_code")) {
            "no_active_subscription" -> "Подписка неактивна. Сначала продлите её."
            "trial" -> "На пробном периоде уменьшить число мест нельзя."
            "at_minimum" -> "Уже минимум мест для этого тарифа ($minimum)."
            else -> str(o, "reason").ifEmpty { "Уменьшить число мест сейчас нельзя." }
        }
    } else if (maxSelectable > current - 1 && connected > minimum) {
        // Example: current 3, minimum 1 and 3 connected give 3 > 2 with connected above the
        // minimum, so the user is asked to unbind devices first.
        hint = "Сейчас подключено $connected ${plural(connected, "устройство","устройства","устройств")}. Отвяжите лишние, и число мест можно будет уменьшить."
    } else if (maxSelectable > current - 1) {
        // Example: current 2, minimum 2 and nothing connected give 2 > 1, so the limit is already
        // at the minimum. With current 5, minimum 1 and 2 connected, no hint is set.
        hint = "Уже минимум мест для этого тарифа ($minimum)."
    }
    return ReduceInfo(current, maxSelectable, connected, hint)
}

suspend fun Cabinet.reduceDevices(sid: Long, limit: Int) {
    // Sends only the new limit. Nothing is read from the reply.
    api.call("POST", "/subscription/devices/reduce${Api.q(sid)}", JSONObject().put("new_device_limit", limit))
}

// === Подарок ===

suspend fun Cabinet.giftConfig(): GiftConfig {
    val o = api.obj("GET", "/gift/config")
    // A missing id becomes 0, and a traffic limit of zero or less is shown as unlimited. The
    // device limit defaults to 1.
    val tariffs = o.optJSONArray("tariffs").objs().map { t ->
        GiftTariff(t.opt("id") ?: 0, planTitle(str(t, "name")), str(t, "description"),
            if (t.optInt("traffic_limit_gb") > 0) "${t.optInt("traffic_limit_gb")} ГБ" else "Безлимит", t.optInt("device_limit", 1),
            t.optBoolean("is_highlighted"),
            t.optJSONArray("periods").objs().map { p ->
                GiftPeriod(p.optInt("days"), p.optLong("price_kopeks"), p.optLong("original_price_kopeks")) })
    }
    // Звёзды Telegram из способов оплаты подарка убираем; отображаемые имена чистим cleanPayName
    val methods = o.optJSONArray("payment_methods").objs()
        .filter { str(it, "method_id") != "telegram_stars" }
        .map { m -> PayMethod(str(m, "method_id"), cleanPayName(str(m, "display_name")), 0, 0, emptyList(), str(m, "description")) }
    // The balance is taken in kopecks as sent, so that a gift can be paid from balance when it
    // covers the price.
    return GiftConfig(o.optBoolean("is_enabled"), o.optLong("balance_kopeks"), tariffs, methods)
}

// Визуальная расшифровка имени способа (без логики): убрать префикс из не-букв и не-цифр (эмодзи),
// Pal24/Paypalych показать как Pally.
private fun cleanPayName(n: String): String {
    // Strips a leading run of non-letter, non-digit characters and then surrounding spaces. A name
    // made only of such characters stays unchanged.
    val clean = n.replace(Regex("^[^\\p{L}\\p{N}]+"), "").trim().ifEmpty { n }
    // Matching ignores case and allows one space before 24.
    return clean.replace(Regex("pal ?24|paypalych", RegexOption.IGNORE_CASE), "Pally")
}

/** С balance → сразу готовый код. С method → ссылка на оплату. */
suspend fun Cabinet.buyGift(t: GiftTariff, p: GiftPeriod, method: String?,
    to: String?, toValue: String, message: String): Pair<Gift?, String?> {
    // No method means paying from balance, and any method means paying through the gateway.
    val r = JSONObject().put("tariff_id", t.id).put("period_days", p.days)
        .put("payment_mode", if (method == null) "balance" else "gateway")
    // A blank message is sent as JSON null rather than an empty string.
    r.put("gift_message", message.trim().ifEmpty { JSONObject.NULL })
    if (method != null) r.put("payment_method", method)
    // Without a recipient type, no recipient fields are sent at all.
    if (to != null)
        r.put("recipient_type", to).put("recipient_value", toValue.trim())
    val o = api.obj("POST", "/gift/purchase", r)
    // A non-empty payment link means payment is still pending. The pair is then (null, link), and
    // no gift is returned yet.
    str(o, "payment_url").takeIf { it.isNotEmpty() }?.let { return null to it }
    // The cabinet claim link is preferred, and the bot link is used only when that is empty.
    val claim = str(o, "cabinet_claim_url").ifEmpty { str(o, "bot_claim_url") }
    // A gift paid straight away is marked "paid", with empty creation date and info.
    return Gift(str(o, "gift_code"), claim, t.name, p.days, t.devices, "paid", "", "") to null
}

/** Активировать подарочный код. Возвращает текст-сводку. */
suspend fun Cabinet.activateGift(code: String): String {
    // Surrounding spaces are trimmed before the code is sent.
    val o = api.obj("POST", "/gift/activate", JSONObject().put("code", code.trim()))
    // The tariff and period parts are added only when the reply has them, so the text can shrink
    // to just "Подарок активирован".
    val tariff = str(o, "tariff_name").let { if (it.isEmpty()) "" else ": ${planTitle(it)}" }
    val days = o.optInt("period_days").let { if (it > 0) " на ${periodLabel(it)}" else "" }
    return "Подарок активирован$tariff$days"
}

suspend fun Cabinet.gifts(kind: String): List<Gift> {
    // The kind becomes part of the path as given.
    val r = api.call("GET", "/gift/$kind", null)
    // Accepts either a bare array or an object with "items". Any other shape gives an empty list
    // through objs.
    val arr = (r as? JSONArray) ?: (r as? JSONObject)?.optJSONArray("items")
    return arr.objs().map { g ->
        val code = str(g, "gift_code")
        val claim = str(g, "cabinet_claim_url").ifEmpty { str(g, "bot_claim_url") }
        // The tariff title falls back to a generic gift label when empty.
        val tariff = planTitle(str(g, "tariff_name")).ifEmpty { "Подарок" }
        val days = g.optInt("period_days")
        val devices = g.optInt("device_limit", 1)
        val status = str(g, "status")
        // A missing or unparsable date gives an empty label through dayText.
        val created = dayText(isoDate(str(g, "created_at")))
        // Only the non-empty details go into the info line, joined with " · ".
        val info = listOfNotNull(
            str(g, "gift_recipient_value").takeIf { it.isNotEmpty() }?.let { "Отправлен $it" },
            str(g, "activated_by_username").takeIf { it.isNotEmpty() }?.let { "Активировал @$it" },
            str(g, "sender_display").takeIf { it.isNotEmpty() }?.let { "От $it" },
        ).joinToString(" · ")
        // The status is kept as the server's raw string.
        Gift(code, claim, tariff, days, devices, status, created, info)
    }
}

// === Рефералка ===

private fun pct(d: Double) = if (d % 1.0 == 0.0) d.toInt().toString() else d.toString()

/**
 * Ruble amounts are converted to kopecks, and the commission is formatted by pct.
 */
suspend fun Cabinet.referral(): Referral {
    val o = api.obj("GET", "/referral")
    // pct drops a zero fraction, so 10.0 shows as "10" while 7.5 stays "7.5".
    return Referral(str(o, "bot_referral_link"), str(o, "referral_link"), str(o, "referral_code"),
        o.optInt("total_referrals"), o.optInt("active_referrals"),
        pct(o.num("commission_percent")),
        kopOfRub(o.num("total_earnings_rubles")), o.optInt("total_earnings_days"),
        kopOfRub(o.num("available_balance_rubles")))
}

/** Правила программы с сервера. */
suspend fun Cabinet.referralTerms(): List<Pair<String, String>> {
    // The commission line is always present. The other three terms appear only when their amount
    // is positive.
    val t = api.obj("GET", "/referral/terms")
    return listOfNotNull(
        "Процент с пополнений" to "${pct(t.num("commission_percent"))}%",
        t.num("minimum_topup_rubles").takeIf { it > 0 }?.let { "Минимальное пополнение" to rub(kopOfRub(it)) },
        t.num("first_topup_bonus_rubles").takeIf { it > 0 }?.let { "Бонус другу за первое пополнение" to rub(kopOfRub(it)) },
        t.num("inviter_bonus_rubles").takeIf { it > 0 }?.let { "Вам за приглашённого" to rub(kopOfRub(it)) },
    )
}

suspend fun Cabinet.friends(): List<Friend> {
    // Only the first 20 referrals are requested.
    val o = api.obj("GET", "/referral/list?per_page=20")
    return o.optJSONArray("items").objs().map { f ->
        val name = str(f, "first_name").ifEmpty { str(f, "username").let { if (it.isEmpty()) "Пользователь #${f.optLong("id")}" else "@$it" } }
        val date = dayText(isoDate(str(f, "created_at")))
        // Payment outranks subscription, so a friend who has both shows as paying.
        val status = when {
            f.optBoolean("has_paid") -> "Платит"
            f.optBoolean("has_subscription") -> "Подписка"
            else -> "Зарегистрирован"
        }
        Friend(name, date, status)
    }
}

// === Лояльность ===

suspend fun Cabinet.loyalty(): Loyalty {
    val o = api.obj("GET", "/promo/loyalty-tiers")
    // Ruble values go through num, so a missing or non-numeric field counts as 0.
    val spent = o.num("current_spent_rubles")
    val spentK = kopOfRub(spent)
    val current = str(o, "current_tier_name")
    val next = str(o, "next_tier_name")
    // Never negative. When the threshold is already passed, or missing and read as 0, the
    // remaining amount is 0.
    val untilNext = kopOfRub((o.num("next_tier_threshold_rubles") - spent).coerceAtLeast(0.0))
    // Converts a percentage to a fraction in 0..1. For example, 45 gives 0.45 and 150 is clamped
    // to 1.0.
    val progress = (o.num("progress_percent") / 100).toFloat().coerceIn(0f, 1f)
    val tiers = o.optJSONArray("tiers").objs().map { t ->
        // Скидки уровня с сервера; нулевые не показываем
        val perks = buildList {
            // Each discount line appears only when its percentage is positive.
            val sd = t.optInt("server_discount_percent"); if (sd > 0) add("Серверы −$sd%")
            val td = t.optInt("traffic_discount_percent"); if (td > 0) add("Трафик −$td%")
            val dd = t.optInt("device_discount_percent"); if (dd > 0) add("Устройства −$dd%")
            // Keys are periods in days. Keys that are not numbers are skipped, and the rest are
            // sorted ascending, so {"90":5,"30":0} gives a single line for 90 days.
            t.optJSONObject("period_discounts")?.let { pd ->
                pd.keys().asSequence().mapNotNull { it.toIntOrNull() }.sorted().forEach { d ->
                    val pp = pd.optInt(d.toString()); if (pp > 0) add("${periodLabel(d)} −$pp%")
                }
            }
        }
        // The tier threshold is stored in kopecks, the same unit as spentK and untilNext.
        Tier(str(t, "name"), kopOfRub(t.num("threshold_rubles")),
            t.optBoolean("is_current"), t.optBoolean("is_achieved"), perks)
    }
    // The progress value is already clamped, so callers can use it directly as a fraction.
    return Loyalty(spentK, current, next, untilNext, progress, tiers)
}

// === История промо-кодов ===

suspend fun Cabinet.promoHistory(): List<PromoUse> = try {
    // A failure here leaves the history empty rather than failing the screen. Status 401 is
    // rethrown below.
    val o = api.obj("GET", "/promocode/history")
    o.optJSONArray("items").objs().map { a ->
        // Текст результата без точки в конце
        val result = if (str(a, "type") == "discount")
            "Скидка ${a.optInt("discount_percent")}% · ${when (str(a, "status")) {
                "expired" -> "срок истёк"; "used" -> "использована"; "disabled" -> "отключена"; else -> "действует" }}"
        else listOfNotNull(
            a.optInt("subscription_days").takeIf { it > 0 }?.let { "+${it} ${plural(it,"день","дня","дней")} к подписке" },
            a.optLong("balance_bonus_kopeks").takeIf { it > 0 }?.let { "+${rub(it)} на баланс" },
        ).joinToString(" · ").ifEmpty { "Активирован" }
        // Shows the activation time with an abbreviated month, for example "5 мар., 14:30" style,
        // in the device's time zone.
        PromoUse(str(a, "code"), result, dayText(isoDate(str(a, "activated_at")), "d MMM, HH:mm"))
    }
} catch (e: Exception) {
    // Status 401 goes on to the caller, and any other error yields an empty history.
    val err = e.api()
    if (err.status == 401) throw err
    emptyList()
}

// === Новости ===

private fun news(a: JSONObject) = News(str(a, "slug"), str(a, "title"), str(a, "excerpt"),
    str(a, "category"), dayText(isoDate(str(a, "published_at"))),
    str(a, "featured_image_url").let { if (it.startsWith("https://")) it else "" },
    str(a, "content"))

/**
 * Asks for at most 20 items.
 */
suspend fun Cabinet.newsList(): List<News> = try {
    val o = api.obj("GET", "/news?limit=20")
    o.optJSONArray("items").objs().map(::news)
} catch (e: Exception) {
    val err = e.api()
    // Only 404 is read as "no news". Other errors are rethrown.
    if (err.status == 404) emptyList() else throw err
}

suspend fun Cabinet.article(slug: String): News {
    // URLEncoder writes spaces as "+", which suits forms but not paths, so they become %20. For
    // example, "a b" gives "a%20b".
    val enc = URLEncoder.encode(slug, "UTF-8").replace("+", "%20")
    val o = api.obj("GET", "/news/$enc")
    // A single article uses the same mapping as the list, including its content and the https-only
    // image rule.
    return news(o)
}

// === Безопасность: вход по коду ===

/** Статус входа по коду: каналы, почта, уведомления, телефоны приложения. */
suspend fun Cabinet.twofa(): TwoFa {
    // The channels array is cleaned of empty strings. When nothing is left, the single "channel"
    // field is used, and "email" if that is also empty.
    val o = api.obj("GET", "/__2fa/status")
    // A missing array gives an empty list here, which then triggers the single-channel fallback.
    val raw = o.optJSONArray("channels")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { s -> s.isNotEmpty() } } ?: emptyList()
    return TwoFa(o.optBoolean("enabled"), raw.ifEmpty { listOf(str(o, "channel").ifEmpty { "email" }) },
        str(o, "email"), o.optBoolean("email_verified"), o.optBoolean("has_telegram"),
        o.optBoolean("notify"), o.optBoolean("notify_tg"),
        o.optJSONArray("app_phones")?.let { a -> (0 until a.length()).map { i -> a.optString(i) } })
}

/**
 * The "via" field of a start reply picks the message. Any other value, or none, is read as sent to
 * email, naming the address when the reply has one.
 */
private fun sentText(r: JSONObject): String = when (str(r, "via")) {
    "app" -> "Код пришёл в приложение"
    "telegram" -> "Бот прислал код в Telegram"
    "both" -> "Код отправлен на почту и в Telegram"
    else -> "Код отправлен на ${str(r, "email").ifEmpty { "вашу почту" }}. Проверьте и «Спам»"
}

/**
 * Null channels are sent as JSON null, and a list is sent as a JSON array.
 */
suspend fun Cabinet.twofaStart(action: String, channels: List<String>?): String =
    sentText(api.obj("POST", "/__2fa/start", JSONObject()
        .put("action", action).put("channels", channels?.let { JSONArray(it) } ?: JSONObject.NULL)))

/**
 * Must follow twofaStart with the same action. The code is sent as typed.
 */
suspend fun Cabinet.twofaConfirm(action: String, code: String) { api.call("POST", "/__2fa/confirm", JSONObject().put("action", action).put("code", code)) }
/**
 * The flag picks the endpoint: true toggles mail notices and false toggles Telegram notices.
 */
suspend fun Cabinet.loginNotify(mail: Boolean, on: Boolean) { api.call("POST", if (mail) "/__2fa/notify" else "/__2fa/notify-tg", JSONObject().put("enabled", on)) }

// Подтверждение кодом защищённого действия (action); для смены почты — с новым адресом.
suspend fun Cabinet.secureStart(action: String, newEmail: String? = null): String {
    // The new address is trimmed and is sent only when given.
    val r = JSONObject().put("action", action)
    if (newEmail != null) r.put("new_email", newEmail.trim())
    return sentText(api.obj("POST", "/__2fa/secure-start", r))
}
/**
 * Must follow secureStart for the same action.
 */
suspend fun Cabinet.secureConfirm(action: String, code: String, password: String? = null) {
    // A missing refresh token is sent as an empty string.
    val r = JSONObject().put("action", action).put("code", code).put("refresh_token", api.refreshToken ?: "")
    if (password != null) r.put("password", password)
    api.call("POST", "/__2fa/secure-confirm", r)
}
/** Подтверждение смены почты кодом. */
suspend fun Cabinet.emailChangeVerify(code: String) { api.call("POST", "/auth/email/change/verify", JSONObject().put("code", code)) }

// === Сессии ===

private fun sessionFrom(a: JSONObject): Session {
    // Mini-app sessions get a single "Telegram, " prefix. Both "Telegram, Android" and "Android"
    // become "Telegram, Android".
    val dev0 = str(a, "device")
    // Without a device name, the bot flag decides between a bot login and an unknown device.
    val device = if (dev0.isNotEmpty()) { if (a.optBoolean("mini")) "Telegram, ${dev0.removePrefix("Telegram,").trim()}" else dev0 }
        else if (a.optBoolean("bot")) "Вход через бота" else "Устройство неизвестно"
    // Дата входа по-русски: день, месяц, время
    val at = dayText(isoDate(str(a, "at")), "d MMMM, HH:mm")
    // Builds up to three info lines: place with provider, how with time, and IP. Empty parts and
    // empty lines are dropped.
    return Session(str(a, "id"), device,
        listOf(listOf(str(a, "where"), str(a, "isp")).filter { it.isNotEmpty() }.joinToString(" · "),
            listOf(str(a, "how").replaceFirstChar { it.uppercase() }, at).filter { it.isNotEmpty() }.joinToString(" · "),
            str(a, "ip").let { if (it.isEmpty()) "" else "IP $it" }).filter { it.isNotEmpty() },
        a.optBoolean("current"), a.optBoolean("active"))
}

/**
 * The first list holds active sessions and the second holds past ones.
 */
private fun sessions(r: JSONObject): Pair<List<Session>, List<Session>> {
    val act = r.optJSONArray("active").objs().map(::sessionFrom)
    val hist = r.optJSONArray("history").objs().map(::sessionFrom)
    return act to hist
}

/**
 * Sends the refresh token, or an empty string when there is none.
 */
suspend fun Cabinet.sessions(): Pair<List<Session>, List<Session>> =
    sessions(api.obj("POST", "/__2fa/sessions", JSONObject().put("refresh_token", api.refreshToken ?: "")))

/** Завершить сессию → возвращает свежий список. */
suspend fun Cabinet.endSession(id: String): Pair<List<Session>, List<Session>> =
    sessions(api.obj("POST", "/__2fa/sessions-end", JSONObject().put("id", id).put("refresh_token", api.refreshToken ?: "")))

/** Трафик за всё время (lifetime_used_gb, иначе traffic_used_gb); при ошибке (кроме 401) — расход из подписки. */
suspend fun Cabinet.lifetimeGb(s: Sub): Double = try {
    // A POST to the refresh endpoint, with the subscription id added through Api.q.
    val o = api.obj("POST", "/subscription/refresh-traffic${Api.q(s.id)}", JSONObject())
    // Uses lifetime_used_gb when it is present and not null. Otherwise it uses traffic_used_gb,
    // which is 0 when missing.
    if (o.has("lifetime_used_gb") && !o.isNull("lifetime_used_gb")) o.num("lifetime_used_gb") else o.num("traffic_used_gb")
} catch (e: Exception) {
    // Status 401 goes on to the caller; any other failure falls back to the usage already stored
    // on the subscription.
    val err = e.api()
    if (err.status == 401) throw err
    s.trafficUsed
}
