/*
 * Wraps the backend's JSON endpoints for sign-in, subscriptions, devices, payments, history and
 * support, and turns the responses into the app's model types. Every method goes through the
 * single Api instance, which also holds tokens. The login flows (deep link, email with optional
 * 2FA, OAuth, registration) end in api.saveTokens, and later calls use the default auth unless
 * auth = false is passed. Parsing is lenient: missing arrays become empty, dates go through
 * date(), and several methods fall back to fixed Russian text when the server sends no message.
 * Some reads also pass their result and a start time from Events.now() to Events and Traffic.
 */
package com.garsatro.vpn

import java.net.URLEncoder
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Cabinet(val api: Api) {

    // region Login

    /** Start a Telegram deep-link authorization. Returns (token, bot link). */
    suspend fun deeplinkRequest(): Pair<String, String> {
        // The reply is cast straight to JSONObject, so any other shape throws a ClassCastException
        // rather than an ApiError. The token goes both into the returned pair and into the start
        // parameter, so deeplinkPoll must be given this same token.
        val r = api.call("POST", "/auth/deeplink/request", JSONObject(), auth = false) as JSONObject
        val token = r.getString("token")
        // A blank or missing bot_username falls back to a built-in bot name, so a link is always
        // formed.
        val bot = r.str("bot_username").ifEmpty { "example_helper" }
        return token to "https://t.me/$bot?start=webauth_$token"
    }

    /** Poll the link. Returns true once tokens are stored, false while pending. */
    suspend fun deeplinkPoll(token: String): Boolean {
        // rawCall is used instead of call so the status code can be checked here. Pending (202)
        // and rate-limited (429) replies both mean "not yet", and the caller simply polls again.
        val r = api.rawCall("POST", "/auth/deeplink/poll", JSONObject().put("token", token))
        if (r.status == 202 || r.status == 429) return false
        val o = r.body as? JSONObject
        // Success needs both status 200 and an access_token. A 200 without tokens falls through
        // and is thrown with the server's detail.
        if (r.status == 200 && o?.has("access_token") == true) {
            api.saveTokens(o); return true
        }
        // Expired or unknown tokens (410, 404) get a fixed retry message. Every other status uses
        // the text that Api.detail extracts from the body.
        val detail = if (r.status == 410 || r.status == 404) "Время входа истекло. Попробуйте ещё раз."
                     else Api.detail(r.body, r.status)
        throw ApiError(r.status, detail)
    }

    /** Email sign-in. Returns the 2FA challenge object if one is needed, else null (tokens stored). */
    suspend fun emailLogin(email: String, password: String): JSONObject? {
        val r = api.call("POST", "/auth/email/login",
            JSONObject().put("email", email).put("password", password), auth = false) as JSONObject
        // When twofa_required is set, the whole response is returned so the caller can read the
        // challenge for twofaSend and twofaVerify. No tokens are saved in that case.
        if (r.optBoolean("twofa_required")) return r
        api.saveTokens(r)
        return null
    }

    /** First of two steps while the sign-in 2FA is on: send a code over the given channel. */
    suspend fun twofaSend(challenge: String, channel: String): JSONObject =
        api.call("POST", "/__2fa/login-send",
            JSONObject().put("challenge", challenge).put("channel", channel), auth = false) as JSONObject

    /** Second step: verify the code and store tokens. */
    suspend fun twofaVerify(challenge: String, code: String) {
        val r = api.call("POST", "/__2fa/login-verify",
            JSONObject().put("challenge", challenge).put("code", code), auth = false) as JSONObject
        // saveTokens runs only if api.call returns. Anything the call throws propagates before
        // tokens are stored.
        api.saveTokens(r)
    }

    /** Register and submit the accepted legal documents. Returns a "check email" notice,
     *  or null if no verification is required. The legal block is sent only when
     *  [docs] is non-empty. */
    suspend fun register(email: String, password: String, name: String,
                         docs: List<String>): String? {
        // A blank name is sent as JSON null rather than as an empty string. The language is fixed
        // to ru.
        val body = JSONObject().put("email", email).put("password", password)
            .put("first_name", name.ifBlank { JSONObject.NULL }).put("language", "ru")
        if (docs.isNotEmpty()) body.put("accepted_legal_documents", org.json.JSONArray(docs))
        val r = api.call("POST", "/auth/email/register/standalone", body, auth = false)
        val o = r as? JSONObject
        // requires_verification defaults to true, so a non-object reply or a missing flag both
        // yield the check-email notice. Only an explicit false returns null.
        return if (o != null && !o.optBoolean("requires_verification", true)) null
               else "Мы отправили письмо на $email. Перейдите по ссылке из письма, затем войдите здесь."
    }

    /** Legal documents required to register (`/info/legal-consent`);
     *  empty when no consent is needed. */
    suspend fun consentDocs(): List<String> {
        // A non-object reply, required = false, or a missing documents array all give an empty
        // list. register then sends no legal block.
        val lc = api.call("GET", "/info/legal-consent?language=ru", auth = false) as? JSONObject
            ?: return emptyList()
        if (!lc.optBoolean("required")) return emptyList()
        val docs = lc.optJSONArray("documents") ?: return emptyList()
        return docKeys(docs)
    }

    /**
     * Accepts documents either as bare strings or as objects. For an object, the first non-empty
     * value of type, key, slug or id is used, so {"slug":"a","id":"7"} gives "a". Objects with
     * none of these keys, and other values such as numbers, are dropped by mapNotNull, so the
     * result can be shorter than the input.
     */
    fun docKeys(a: org.json.JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull {
            when (val v = a.opt(it)) {
                is String -> v
                else -> a.optJSONObject(it)?.let { o ->
                    listOf("type", "key", "slug", "id").firstNotNullOfOrNull { k ->
                        o.str(k).ifEmpty { null }
                    }
                }
            }
        }

    /** OAuth providers enabled on the backend (only Яндекс and VK qualify). */
    suspend fun oauthProviders(): List<String> {
        // Non-object entries are skipped, and names other than the two accepted by the filter are
        // removed. Server order is kept.
        val r = api.call("GET", "/auth/oauth/providers", auth = false) as? JSONObject ?: return emptyList()
        val list = r.optJSONArray("providers") ?: return emptyList()
        return (0 until list.length()).mapNotNull { list.optJSONObject(it)?.str("name") }
            .filter { it == "yandex" || it == "vk" }
    }

    /** Start an OAuth authorization. Returns the provider authorize URL and its state.
     *  link=true uses the account-linking flow. */
    suspend fun oauthStart(provider: String, link: Boolean = false): Pair<String, String> {
        // Linking calls the authenticated init endpoint, while plain sign-in calls the public
        // authorize endpoint. Both must answer with an object holding authorize_url and state.
        val r = if (link) api.call("GET", "/auth/account/link/$provider/init")
                else api.call("GET", "/auth/oauth/$provider/authorize", auth = false)
        val o = r as? JSONObject
        val url = o?.str("authorize_url") ?: ""
        // Anything other than an https URL, including a missing one, stops here. This also
        // guarantees that o is non-null when it is dereferenced at the return.
        if (!url.startsWith("https://"))
            throw ApiError(500, "Сервис входа не ответил. Попробуйте ещё раз.")
        // The redirect_uri inside the authorize URL is what oauthRedirectPage is given. An empty string
        // is passed when the parameter is absent.
        val redirect = android.net.Uri.parse(url).getQueryParameter("redirect_uri") ?: ""
        // An answer that does not point back at this app means the site is not ready for this login yet.
        val deny = withContext(Dispatchers.IO) { oauthRedirectPage(redirect) }
        // A null answer, or one containing the app name, lets the flow continue. Any other answer
        // raises an ApiError with status 0, not an HTTP code.
        if (deny != null && !deny.contains("garsatro"))
            throw ApiError(0, "Этот вход скоро заработает: сайт ещё обновляется. " +
                "Пока войдите через Telegram или почту.")
        return url to o!!.str("state")
    }

    /** Exchange the OAuth callback for tokens; stores them on success. */
    suspend fun oauthFinish(provider: String, code: String, state: String, deviceId: String?) {
        // device_id is added only when it is non-empty. linkFinish builds the same body.
        val body = JSONObject().put("code", code).put("state", state)
            .apply { if (!deviceId.isNullOrEmpty()) put("device_id", deviceId) }
        val r = api.call("POST", "/auth/oauth/$provider/callback", body, auth = false) as? JSONObject
        // A reply without an access_token becomes an error, so saveTokens is never handed a reply
        // that lacks one.
        if (r == null || r.str("access_token").isEmpty())
            throw ApiError(500, "Не получилось войти. Попробуйте ещё раз.")
        api.saveTokens(r)
    }

    /** Finish the account-link callback; fails when the login is bound to another account. */
    suspend fun linkFinish(provider: String, code: String, state: String, deviceId: String?) {
        val body = JSONObject().put("code", code).put("state", state)
            .apply { if (!deviceId.isNullOrEmpty()) put("device_id", deviceId) }
        // Unlike oauthFinish, this passes no auth = false, as with link init, and it stores no
        // tokens on success.
        val r = api.obj("POST", "/auth/account/link/$provider/callback", body)
        // merge_required becomes a 409 ApiError with guidance. Any other successful reply returns
        // normally.
        if (r.optBoolean("merge_required"))
            throw ApiError(409, "Этот вход уже привязан к другому вашему аккаунту. Объединить аккаунты можно в кабинете на сайте, в разделе «Привязанные аккаунты».")
    }

    /** Request a password-reset email. */
    suspend fun forgot(email: String) {
        api.call("POST", "/auth/password/forgot", JSONObject().put("email", email), auth = false)
    }

    suspend fun logout() {
        api.signOff()
    }

    suspend fun me(): Me {
        // The start time is taken before the request so that Events.me receives it together with
        // the result.
        val started = Events.now()
        val raw = api.obj("GET", "/auth/me")
        // The user may arrive wrapped in a user field or as the root object itself.
        val u = raw.optJSONObject("user") ?: raw
        val first = u.str("first_name").trim().takeIf {
            !it.matches(Regex("^(неизвестно|unknown|none|null)$", RegexOption.IGNORE_CASE))
        } ?: ""
        val email = u.str("email").takeIf { it.isNotEmpty() }
        val username = u.str("username").takeIf { it.isNotEmpty() }
        val name = first.ifEmpty { username ?: email?.substringBefore("@") ?: "Друг" }
        // balance_kopeks wins when present. Otherwise rubles are converted and rounded, so 99.9
        // rubles gives 9990 kopeks, and a missing field gives 0.
        val balance = when {
            u.has("balance_kopeks") -> u.optLong("balance_kopeks")
            else -> Math.round(u.optDouble("balance_rubles", 0.0) * 100)
        }
        // A null, zero or negative telegram_id all mean no Telegram account.
        val tgId: Long? = if (u.isNull("telegram_id")) null
                          else u.optLong("telegram_id").takeIf { it > 0 }
        // The subtitle prefers @username, then the email, and shows the numeric id only when both
        // are absent.
        val subtitle = listOfNotNull(username?.let { "@$it" }, email).firstOrNull() ?: "ID ${u.optLong("id")}"
        val acc = Me(u.optLong("id"), name, subtitle, balance, email,
            u.optBoolean("email_verified"), tgId, date(u.str("created_at")))
        // Only accounts with a positive id are reported to Events.
        if (acc.id > 0) Events.me(api.app, acc, started)
        return acc
    }

    // endregion

    // region Subscription

    suspend fun subs(): List<Sub> {
        val started = Events.now()
        // Multi-tariff accounts list subscriptions by id; otherwise the single subscription is used.
        val ids: List<Long>? = try {
            val root = api.obj("GET", "/subscriptions")
            // multi_tariff_enabled defaults to true. A reply without the flag is therefore read as
            // multi-tariff, and its subscriptions array (empty if absent) supplies the ids.
            if (root.optBoolean("multi_tariff_enabled", true)) {
                val arr = root.optJSONArray("subscriptions") ?: org.json.JSONArray()
                (0 until arr.length()).map { arr.getJSONObject(it).optLong("id") }
            } else null
        } catch (e: Exception) {
            // Any failure of the list call other than 401 falls back to the single-subscription
            // endpoint. A 401 is rethrown so that it reaches the caller.
            val err = e.api()
            if (err.status == 401) throw err
            null
        }

        // An empty id list is not null. A multi-tariff account with no subscriptions therefore
        // makes no further calls and returns an empty list.
        val items = if (ids == null) {
            listOf(api.obj("GET", "/subscription"))
        } else {
            // One request is made per id, one after another. Any failure here propagates.
            ids.map { api.obj("GET", "/subscription" + Api.q(it)) }
        }
        // Entries without has_subscription, or without a subscription object, are dropped. Active
        // subscriptions sort first because false orders before true. Within each group the latest
        // end comes first, and a null end counts as smallest, so it sorts last.
        val list = items.filter { it.optBoolean("has_subscription") &&
            it.optJSONObject("subscription") != null }
            .map { parseSub(it.getJSONObject("subscription")) }
            .sortedWith(compareBy<Sub> { !it.active }.thenByDescending { it.end })
        // Traffic and Events both receive the sorted list.
        Traffic.mark(api.app, list)
        Events.subs(api.app, list, started)
        return list
    }

    private fun parseSub(s: JSONObject): Sub {
        val status = s.str("status")
        val tariff = s.str("tariff_name")
        // A subscription counts as a trial by its status, by the is_trial flag, or by a tariff
        // name matching Russian or English trial words.
        val isTrial = status == "trial" || s.optBoolean("is_trial")
            || Regex("тестов|пробн|trial", RegexOption.IGNORE_CASE).containsMatchIn(tariff)
        // A named tariff goes through planTitle, and an empty tariff name gets a generic trial or
        // subscription label. NaN traffic figures become 0, and autopay_days_before defaults to 3.
        // is_active defaults to true for the active and trial statuses, and is_expired forces it
        // to false.
        return Sub(s.optLong("id"),
            if (tariff.isEmpty()) (if (isTrial) "Пробный период" else "Подписка") else planTitle(tariff),
            status, isTrial,
            date(s.str("end_date")), s.optInt("device_limit"),
            s.optDouble("traffic_used_gb", 0.0).let { if (it.isNaN()) 0.0 else it },
            s.optDouble("traffic_limit_gb", 0.0).let { if (it.isNaN()) 0.0 else it },
            s.optBoolean("autopay_enabled"), s.optInt("autopay_days_before", 3),
            s.str("subscription_url").takeIf { it.isNotEmpty() },
            s.optBoolean("is_active", status == "active" || status == "trial")
                    && !s.optBoolean("is_expired"),
            s.str("tariff_id"))
    }

    /** Private connection link of one subscription (from the dashboard). */
    suspend fun connectionLink(sid: Long): String? =
        api.obj("GET", "/subscription/connection-link" + Api.q(sid))
            .str("subscription_url").takeIf { it.isNotEmpty() }

    /** Devices bound to a subscription. Second value: total, third: device limit. */
    suspend fun devices(sid: Long): Triple<List<Device>, Int, Int> {
        val started = Events.now()
        val root = api.obj("GET", "/subscription/devices" + Api.q(sid))
        val arr = root.optJSONArray("devices") ?: org.json.JSONArray()
        val list = (0 until arr.length()).map { arr.getJSONObject(it) }.map { s ->
            val updated = date(s.str("created_at"))?.let {
                // created_at is shown in the device's zone. The day gap is counted between local
                // dates, so 23:50 yesterday reads as yesterday even minutes later.
                val zdt = it.atZoneSameInstant(ZoneId.systemDefault())
                val days = java.time.temporal.ChronoUnit.DAYS
                    .between(zdt.toLocalDate(), java.time.LocalDate.now()).toInt()
                val time = zdt.format(DateTimeFormatter.ofPattern("HH:mm"))
                when {
                    // Zero or negative gaps (future timestamps) both read as today. Below 300 days
                    // the year is left out; from 300 days on it is shown.
                    days <= 0 -> "серверы обновлены сегодня в $time"
                    days == 1 -> "серверы обновлены вчера в $time"
                    else -> "серверы обновлены ${zdt.format(DateTimeFormatter.ofPattern(
                        if (days < 300) "d MMMM" else "d MMMM yyyy", Locale("ru")))}"
                }
            } ?: ""
            val platform = platformName(s.str("platform"))
            // The name falls back from local_name to device_model to a generic label with the
            // platform. The last field records whether the user set a local_name.
            Device(s.str("hwid"),
                s.str("local_name").ifEmpty { s.str("device_model") }
                    .ifEmpty { if (platform.isEmpty()) "Устройство" else "Устройство $platform" },
                platform, updated, s.str("local_name").isNotEmpty())
        }
        // total falls back to the number of parsed devices when the server omits it.
        val total = root.optInt("total", list.size)
        Events.devices(api.app, sid, list, total, started)
        return Triple(list, total, root.optInt("device_limit"))
    }

    /** Remove a device by its hwid. */
    suspend fun deleteDevice(sid: Long, hwid: String) {
        // URLEncoder uses form encoding, which turns spaces into +, so + is replaced by %20 to
        // give a path segment. A literal + in the hwid has already become %2B and is left alone.
        val enc = URLEncoder.encode(hwid, "UTF-8").replace("+", "%20")
        api.call("DELETE", "/subscription/devices/$enc" + Api.q(sid))
    }

    /** Rename a device (an empty name is sent as null). */
    suspend fun renameDevice(sid: Long, hwid: String, name: String) {
        val enc = URLEncoder.encode(hwid, "UTF-8").replace("+", "%20")
        // The name is trimmed, and an all-space name becomes JSON null.
        api.call("PATCH", "/subscription/devices/$enc/name" + Api.q(sid),
            JSONObject().put("name", name.trim().ifEmpty { JSONObject.NULL }))
    }

    /** Price of [n] extra devices in one subscription. */
    suspend fun devicePrice(sid: Long, n: Int): JSONObject =
        api.obj("GET", "/subscription/devices/price?devices=$n&subscription_id=$sid")

    /** Buy [n] extra device slots for one subscription. */
    suspend fun buyDevices(sid: Long, n: Int): String {
        val r = api.call("POST", "/subscription/devices/purchase" + Api.q(sid),
            JSONObject().put("devices", n)) as? JSONObject
        // A fixed confirmation is returned when the reply is not an object or has no message.
        return r?.str("message")?.takeIf { it.isNotEmpty() } ?: "Устройства добавлены"
    }

    /** Reset the connection link of one subscription. */
    suspend fun revoke(sid: Long) {
        api.call("POST", "/subscription/revoke" + Api.q(sid), JSONObject())
    }

    // endregion

    // region Payments & History

    /** Available balance top-up methods. Limits are in kopeks. */
    suspend fun payMethods(): List<PayMethod> {
        // A non-array reply gives an empty list. is_available defaults to true, and the
        // telegram_stars method is always removed.
        val arr = api.call("GET", "/balance/payment-methods") as? org.json.JSONArray
            ?: org.json.JSONArray()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.optBoolean("is_available", true) && it.str("id") != "telegram_stars" }
            .map { m ->
                val opts = m.optJSONArray("options") ?: org.json.JSONArray()
                // When absent, the minimum defaults to 1000 kopeks and the maximum to 10,000,000
                // kopeks.
                PayMethod(m.str("id"), payName(m.str("name")),
                    m.optLong("min_amount_kopeks", 1000), m.optLong("max_amount_kopeks", 10_000_000),
                    (0 until opts.length()).map { opts.getJSONObject(it) }.map { o ->
                        val full = o.str("name").ifEmpty { o.str("id") }.trim()
                        // Leading symbols (such as a flag) are split off the label.
                        val label = full.replace(Regex("^[^\\p{L}\\p{N}(]+"), "")
                            .trim().ifEmpty { full }
                        // country is whatever precedes label in full. For example, full "**
                        // Germany" gives label "Germany" and country "**". If stripping left
                        // nothing, label is the whole of full and country is empty.
                        val country = full.removeSuffix(label).trim()
                        // A description that only repeats the label is dropped.
                        val desc = o.str("description").replace(Regex("^[^\\p{L}\\p{N}]+"), "").trim()
                        // The comparison ignores case and every non-alphanumeric character. So
                        // "Card (RU)" and "card ru" both normalise to "cardru", and the
                        // description is dropped.
                        val norm: (String) -> String = { s ->
                            s.lowercase().filter { it.isLetterOrDigit() }
                        }
                        PayOption(o.str("id"), label, country,
                            desc.takeIf { it.isNotEmpty() && norm(it) != norm(label) }
                        )
                    },
                    m.str("description").replace(Regex("^[^\\p{L}\\p{N}]+"), "").trim())
            }
    }

    private fun payName(n: String): String {
        // Leading non-letter symbols are stripped unless that leaves nothing. Certain provider
        // spellings are then replaced with one display name.
        val clean = n.replace(Regex("^[^\\p{L}\\p{N}]+"), "").trim().ifEmpty { n }
        return clean.replace(Regex("pal ?24|paypalych", RegexOption.IGNORE_CASE), "Pally")
    }

    /** Create a payment; returns the payment URL. */
    suspend fun topup(kop: Long, method: String, option: String?): String {
        // The amount is in kopeks. payment_option is sent only when option is non-null.
        val body = JSONObject().put("amount_kopeks", kop).put("payment_method", method)
            .put("language", "ru")
        if (option != null) body.put("payment_option", option)
        val r = api.obj("POST", "/balance/topup", body)
        // payment_url is preferred and invoice_url is the fallback. If both are empty, an error is
        // thrown rather than an empty link returned.
        return r.str("payment_url").ifEmpty { r.str("invoice_url") }
            .ifEmpty { throw ApiError(500, "Платёжная система не вернула ссылку. Попробуйте другой способ.") }
    }

    /** Renewal options (period / price / discount). */
    suspend fun renewOptions(sid: Long): List<RenewOption> {
        // A non-array reply yields no options, and missing numeric fields default to 0 or false.
        val arr = api.call("GET", "/subscription/renewal-options" + Api.q(sid)) as? org.json.JSONArray
            ?: org.json.JSONArray()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            RenewOption(
                o.optInt("period_days"),
                o.optLong("price_kopeks"),
                o.optInt("discount_percent"),
                o.optLong("original_price_kopeks"),
                o.optBoolean("is_highlighted"))
        }
    }

    /** Active promo banners. Null means unavailable, empty means none. */
    suspend fun banners(): List<Banner>? {
        return try {
            // Called without auth. A missing banners array gives an empty list, and a url not
            // starting with http becomes empty.
            val root = api.call("GET", "/__banners", auth = false) as? JSONObject
            val arr = root?.optJSONArray("banners") ?: org.json.JSONArray()
            (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
                Banner(o.str("id"), o.str("color").ifEmpty { "blue" }, o.str("title"),
                    o.str("text"), o.str("button"),
                    o.str("url").takeIf { it.startsWith("http") }.orEmpty())
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch, so a cancelled coroutine stops
            // instead of reporting null.
            throw e
        } catch (_: Exception) {
            // Any other failure reads as unavailable (null), which the caller can tell apart from
            // an empty list.
            null
        }
    }

    /** Service status, fetched on the IO dispatcher. */
    suspend fun status(): Status? =
        withContext(Dispatchers.IO) { statusFetch() }

    // endregion

    // region Support

    private fun msg(o: JSONObject?): TicketMsg? = o?.let {
        // When media_items is present, media_url is not looked at.
        val items = it.optJSONArray("media_items")
        // An attachment is flagged by a non-empty media_items array, or, when that array is
        // absent, by a media_url. A non-empty media_type flags it in either case.
        val hasMedia = (if (items != null) items.length() > 0 else it.str("media_url").isNotEmpty())
            || it.str("media_type").isNotEmpty()
        // Times are shown in the local zone as day, short month and time. An unparseable date
        // gives an empty string.
        TicketMsg(it.optLong("id"), it.str("message_text"), it.optBoolean("is_from_admin"),
            date(it.str("created_at"))?.atZoneSameInstant(ZoneId.systemDefault())
                ?.format(DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale("ru"))).orEmpty(), hasMedia)
    }

    private fun ticket(t: JSONObject): Ticket {
        val msgs = t.optJSONArray("messages") ?: org.json.JSONArray()
        // The shown time is updated_at, or created_at when that is empty. Message entries that are
        // not objects are skipped by mapNotNull.
        return Ticket(t.optLong("id"), t.str("title"), t.str("status"),
            date(t.str("updated_at").ifEmpty { t.str("created_at") })
                ?.atZoneSameInstant(ZoneId.systemDefault())
                ?.format(DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale("ru"))).orEmpty(),
            msg(t.optJSONObject("last_message")),
            t.optBoolean("is_reply_blocked"),
            (0 until msgs.length()).mapNotNull { msg(msgs.optJSONObject(it)) })
    }

    suspend fun tickets(): List<Ticket> {
        // Only one page of at most 50 tickets is requested. Non-object items throw from
        // getJSONObject.
        val arr = api.obj("GET", "/tickets?per_page=50").optJSONArray("items")
            ?: org.json.JSONArray()
        return (0 until arr.length()).map { ticket(arr.getJSONObject(it)) }
    }

    /**
     * A single ticket is parsed the same way as list items, including its messages array.
     */
    suspend fun ticket(id: Long): Ticket = ticket(api.obj("GET", "/tickets/" + id))

    /**
     * Returns the new ticket's id, or 0 when the reply has none.
     */
    suspend fun newTicket(title: String, message: String): Long =
        api.obj("POST", "/tickets",
            JSONObject().put("title", title).put("message", message)).optLong("id")

    suspend fun reply(id: Long, message: String) {
        api.call("POST", "/tickets/" + id + "/messages", JSONObject().put("message", message))
    }

    /** New ticket with attachments sent in media_items. */
    suspend fun newTicket(title: String, message: String, media: List<JSONObject>): Long {
        val b = JSONObject().put("title", title).put("message", message)
        // media_items is left out entirely when there are no attachments, so the body then matches
        // the two-argument overload.
        if (media.isNotEmpty()) b.put("media_items", org.json.JSONArray(media))
        return api.obj("POST", "/tickets", b).optLong("id")
    }

    suspend fun reply(id: Long, message: String, media: List<JSONObject>) {
        val b = JSONObject().put("message", message)
        if (media.isNotEmpty()) b.put("media_items", org.json.JSONArray(media))
        api.call("POST", "/tickets/" + id + "/messages", b)
    }

    /** Upload a file to /media/upload; returns a media item for the message. */
    suspend fun upload(bytes: ByteArray, name: String, mime: String): JSONObject {
        // The type is chosen by MIME prefix: image/png gives photo, video/mp4 gives video, and
        // application/pdf gives document.
        val type = when {
            mime.startsWith("video") -> "video"
            mime.startsWith("image") -> "photo"
            else -> "document"
        }
        val r = api.upload("/media/upload", bytes, name, mime, type)
        // The server's media_type wins over the guessed type. The caption, however, depends on the
        // guessed type: only documents carry the file name, cut to 200 characters.
        return JSONObject().put("type", r.str("media_type").ifEmpty { type })
            .put("file_id", r.str("file_id"))
            .also { j -> if (type == "document") j.put("caption", name.take(200)) }
    }

    /**
     * Any exception from the status call reads as disabled.
     */
    suspend fun aiEnabled(): Boolean =
        try { api.obj("GET", "/__ai/status").optBoolean("enabled") } catch (e: Exception) { false }

    /** AI reply. history = (role user|assistant, text) pairs.
     *  Returns (answer, need_human). */
    suspend fun aiAsk(history: List<Pair<String, String>>, context: String): Pair<String, Boolean> {
        val msgs = org.json.JSONArray()
        // Each pair becomes a role/text object, in the order given.
        for ((role, text) in history)
            msgs.put(JSONObject().put("role", role).put("text", text))
        val r = api.obj("POST", "/__ai/ask",
            JSONObject().put("messages", msgs).put("context", context))
        return r.str("answer") to r.optBoolean("need_human")
    }

    /** Payment status: true = paid, null = still pending or unknown. */
    suspend fun checkPayment(methodId: String): Boolean? {
        val enc = URLEncoder.encode(methodId, "UTF-8")
        // The outcome is true when paid and false when the check reports unpaid. It is null when
        // the lookup fails, when the payment is not checkable or has no id, or when the check call
        // fails.
        val latest = try {
            api.obj("GET", "/balance/pending-payments/$enc/latest")
        } catch (e: Exception) {
            return null
        }
        if (latest.optBoolean("is_paid")) return true
        if (!latest.optBoolean("is_checkable") || !latest.has("id")) return null
        val r = try {
            // The id is inserted as opt returns it, so numeric and string ids both form the path.
            api.obj("POST", "/balance/pending-payments/$enc/${latest.opt("id")}/check", JSONObject())
        } catch (e: Exception) {
            return null
        }
        // The paid flag may be nested under payment or sit at the root of the reply.
        return try {
            (r.optJSONObject("payment") ?: r).optBoolean("is_paid")
        } catch (e: Exception) { null }
    }

    suspend fun closeTicket(id: Long) {
        // The ticket id goes in the body, not in the path.
        api.call("POST", "/__ticket/close", JSONObject().put("ticket_id", id))
    }
    // endregion

    suspend fun renew(s: Sub, days: Int): String {
        // A fresh random operation_id is made on every call, so calling renew again sends a
        // different id. expected_end_date is added only when the subscription's end is known.
        val body = JSONObject().put("period_days", days).put("subscription_id", s.id)
            .put("operation_id", java.util.UUID.randomUUID().toString())
        s.end?.let { body.put("expected_end_date", it.toString()) }
        val r = api.call("POST", "/subscription/renew" + Api.q(s.id), body) as? JSONObject
        // A fixed confirmation is returned when the reply has no message.
        return r?.str("message")?.takeIf { it.isNotEmpty() } ?: "Подписка продлена"
    }

    suspend fun setAutopay(sid: Long, on: Boolean, days: Int) {
        // days_before is sent even when autopay is being turned off.
        api.call("PATCH", "/subscription/autopay" + Api.q(sid),
            JSONObject().put("enabled", on).put("days_before", days))
    }

    suspend fun trial() {
        api.call("POST", "/subscription/trial", JSONObject())
    }

    /** Activate a promo code, optionally for one subscription.
     *  Returns the server success message. */
    suspend fun promo(code: String, subId: Long? = null): String {
        val body = JSONObject().put("code", code)
        // subscription_id is sent only when one is given. Otherwise the code goes out on its own.
        if (subId != null) body.put("subscription_id", subId)
        val r = api.call("POST", "/promocode/activate", body) as? JSONObject
        // bonus_description is preferred over message, and fixed text is the last fallback.
        return r?.str("bonus_description")?.takeIf { it.isNotEmpty() }
            ?: r?.str("message")?.takeIf { it.isNotEmpty() }
            ?: "Промокод применён"
    }

    private fun txTitle(s: String): String {
        var t = s.trim()
        // The same provider renaming as in payName, so history titles match the payment method
        // names.
        t = t.replace(Regex("pal ?24|paypalych", RegexOption.IGNORE_CASE), "Pally")
        // Top-ups drop a trailing parenthesised note.
        if (t.startsWith("Пополнение", true)) t = t.replace(Regex("\\s*\\([^()]*\\)$"), "")
        return t
    }

    suspend fun transactions(page: Int = 1): Pair<List<Tx>, Boolean> {
        // Paged, 30 per page; the second value tells whether more pages follow.
        val r = api.obj("GET", "/balance/transactions?per_page=30&page=$page")
        // more is true while page is below the server's page count. A missing count means one
        // page, so page 1 reports no more.
        val more = page < r.optInt("pages", 1)
        val arr = r.optJSONArray("items") ?: org.json.JSONArray()
        val items = (0 until arr.length()).map { arr.getJSONObject(it) }.map { it ->
            var amount = Math.abs(it.optLong("amount_kopeks"))
            val type = it.str("type").lowercase()
            val desc = it.str("description").lowercase()
            // Income is recognised by keywords in the type or in the Russian description. A gift
            // counts as income only when the description also says it was received. For example,
            // type "purchase" with a renewal description matches nothing and becomes negative.
            val plus = Regex("deposit|topup|refund|referral|reward|bonus").containsMatchIn(type)
                || Regex("пополнен|возврат|реферал|бонус").containsMatchIn(desc)
                || ((Regex("gift").containsMatchIn(type) || desc.contains("подар")) && desc.contains("получ"))
            // An empty description becomes a generic top-up or charge title, chosen by the sign.
            val title = txTitle(it.str("description")).ifEmpty { if (plus) "Пополнение" else "Списание" }
            if (!plus) amount = -amount
            // A missing or null is_completed counts as completed.
            Tx(title, amount,
                date(it.str("created_at"))?.atZoneSameInstant(ZoneId.systemDefault())
                    ?.format(DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale("ru"))).orEmpty(),
                it.isNull("is_completed") || it.optBoolean("is_completed"))
        }
        return items to more
    }
}
