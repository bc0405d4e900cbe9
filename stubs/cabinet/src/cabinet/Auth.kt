/*
 * Stand-in for the cabinet backend's accounts part, which can't be had here: e-mail registration
 * with the legal consent, e-mail login with the sign-in code (2FA), password reset, token refresh
 * and logout, the profile, sessions, e-mail and password change, the Telegram deep-link login,
 * Yandex/VK OAuth login and linking, and the app channel through which a signed-in phone receives
 * login codes (`/__2fa/app-…`). Mails and bot messages go to the stand-in's mail log
 * (Store.mail); the links in them are opened against the stand-in's own pages (CabinetServer.page).
 * Error details the app translates (Api.detail) are sent in English, the others in Russian.
 */
package cabinet

import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

internal const val SITE = "https://cabinet.example"
internal val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
private val PROVIDERS = mapOf("yandex" to "Яндекс", "vk" to "VK")

fun iso(t: Instant?): Any = t?.toString() ?: JSONObject.NULL

fun userJson(st: Store, a: Account): JSONObject = JSONObject().put("id", a.id).put("email", a.email ?: JSONObject.NULL)
    .put("email_verified", a.emailVerified).put("first_name", a.firstName ?: JSONObject.NULL)
    .put("username", a.username ?: JSONObject.NULL).put("telegram_id", a.telegramId ?: JSONObject.NULL)
    .put("balance_kopeks", st.balance(a)).put("balance_rubles", st.balance(a) / 100.0)
    .put("has_password", a.passwordHash != null).put("referral_code", a.referralCode).put("created_at", iso(a.created))

/** Gives the session a new access token; answers it with the session's refresh token. */
fun Store.access(s: Session): JSONObject {
    val access = newToken(40)
    tokens[access] = Token(access, s, Instant.now().plusSeconds(accessTtlSeconds))
    return JSONObject().put("access_token", access).put("refresh_token", s.refresh).put("token_type", "bearer")
        .put("expires_in", accessTtlSeconds)
}

/** Opens a session for the account and answers with its tokens. */
fun Call.login(a: Account, how: String): JSONObject {
    val s = Session(newToken(12), a, how, agent, ip)
    st.sessions.add(s)
    val tokens = st.access(s)
    // Уведомления о входе — письмом и сообщением бота, если включены.
    if (a.notifyMail && a.email != null) st.mail(a.email!!, "Новый вход в аккаунт", "how=\"$how\" device=\"$agent\" ip=$ip")
    if (a.notifyTg && a.telegramId != null) st.mail("telegram:${a.telegramId}", "Новый вход в аккаунт", "how=\"$how\" device=\"$agent\" ip=$ip")
    return tokens.put("user", userJson(st, a))
}

private fun where(ip: String) = if (ip.startsWith("127.") || ip.startsWith("192.168.") || ip.startsWith("10.") || ip == "0:0:0:0:0:0:0:1") "Локальная сеть" else ""

/** Channels over which the account can receive a code. */
fun available(a: Account, ch: String) = when (ch) {
    "email" -> a.email != null && a.emailVerified
    "telegram" -> a.telegramId != null
    "app" -> a.phones.isNotEmpty()
    else -> false
}

/** Sends a code over the wanted channels the account has (else by mail); answers the "via" the app reads. */
fun Call.deliver(a: Account, wanted: List<String>, subject: String, code: String, from: String = agent): String {
    val ok = wanted.filter { available(a, it) }.distinct().ifEmpty { listOf("email").filter { available(a, it) } }
    if (ok.isEmpty()) throw Fail(400, "Нет способа получить код: подтвердите почту или привяжите Telegram")
    for (ch in ok) when (ch) {
        "email" -> st.mail(a.email!!, subject, "code=$code")
        "telegram" -> st.mail("telegram:${a.telegramId}", subject, "code=$code")
        "app" -> a.phones.values.forEach {
            it.codes.add(JSONObject().put("id", newToken(8)).put("code", code).put("from", from)
                .put("where", listOf(where(ip), ip).filter { w -> w.isNotEmpty() }.joinToString(", "))
                .put("until", Instant.now().epochSecond + 600))
        }
    }
    return if ("email" in ok && "telegram" in ok) "both" else ok.first()
}

/** Takes the code sent for [purpose]: 400 on a wrong one, and after five tries or ten minutes it is gone. */
fun Call.check(purpose: String, code: String): Code {
    val c = st.codes.lastOrNull { it.account === me && it.purpose == purpose } ?: throw Fail(400, "Сначала запросите код")
    if (c.until.isBefore(Instant.now()) || c.tries >= 5) { st.codes.remove(c); throw Fail(400, "Код устарел. Запросите новый") }
    if (c.code != code.trim()) { c.tries++; throw Fail(400, "Неверный код") }
    st.codes.remove(c)
    return c
}

private fun Call.issue(a: Account, purpose: String, extra: String? = null): Code {
    st.codes.removeIf { it.account === a && it.purpose == purpose }
    return Code(a, purpose, newCode(), extra).also { st.codes.add(it) }
}

private fun Call.sessions(): JSONObject {
    val rt = s("refresh_token")
    fun js(x: Session) = JSONObject().put("id", x.id).put("device", x.device).put("mini", false)
        .put("bot", x.how == "через Telegram").put("where", where(x.ip)).put("isp", "").put("how", x.how)
        .put("at", iso(x.at)).put("ip", x.ip).put("current", x === token.session || (rt.isNotEmpty() && x.refresh == rt))
        .put("active", x.ended == null)
    val mine = st.sessions.filter { it.account === me }
    return JSONObject().put("active", JSONArray(mine.filter { it.ended == null }.reversed().map(::js)))
        .put("history", JSONArray(mine.filter { it.ended != null }.sortedByDescending { it.ended }.take(20).map(::js)))
}

private fun Call.oauthStart(p: String, linkFor: Account?): JSONObject {
    if (p !in PROVIDERS) throw Fail(400, "OAuth provider is not available")
    val o = OauthState(newToken(), p, linkFor).also { st.oauth[it.state] = it }
    val url = "$SITE/__oauth/$p/authorize?client_id=garsatro&response_type=code&redirect_uri=" +
        CabinetServer.enc("$SITE/__oauth/return") + "&state=${o.state}"
    return JSONObject().put("authorize_url", url).put("state", o.state)
}

/** Checks the state and code of a provider's return; answers the provider's user id. */
private fun Call.oauthIdentity(p: String, linkFor: Account?): String {
    val o = st.oauth[s("state")]
    if (o == null || o.provider != p || o.linkFor !== linkFor || o.until.isBefore(Instant.now()))
        throw Fail(400, "Invalid or expired OAuth state")
    if (o.code == null || o.code != s("code")) throw Fail(400, "Failed to exchange authorization code")
    st.oauth.remove(o.state)
    return o.identity!!
}

fun auth(srv: CabinetServer) = with(srv) {
    on("GET", "info/legal-consent") {
        JSONObject().put("required", true).put("documents", JSONArray(st.consent.map { (k, path) ->
            JSONObject().put("type", k).put("title", st.legal[path]!!.substringAfter("<h2>").substringBefore("</h2>"))
                .put("url", "$SITE/api/cabinet.php?p=" + CabinetServer.enc("/info/$path"))
        }))
    }

    on("POST", "auth/email/register/standalone") {
        val email = s("email").lowercase()
        if (!EMAIL.matches(email)) throw Fail(400, "Please enter a valid email address")
        if (email.substringAfter("@").let { it.contains("mailinator") || it.contains("tempmail") })
            throw Fail(400, "Disposable email addresses are not allowed")
        if (s("password").length < 8) throw Fail(400, "Пароль должен быть не короче 8 символов")
        val accepted = body.optJSONArray("accepted_legal_documents")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
        val missing = st.consent.map { it.first }.filter { it !in accepted }
        if (missing.isNotEmpty()) throw Fail(428, JSONObject().put("message", "Legal consent required")
            .put("documents", JSONArray(st.consent.map { it.first })).put("missing", JSONArray(missing)))
        val old = st.account(email)
        if (old != null && (old.emailVerified || old.passwordHash == null)) throw Fail(400, "Email already registered")
        // Неподтверждённая почта: регистрация повторяется, письмо уходит снова.
        val a = old ?: Account(st.next(), email).also { st.accounts.add(it) }
        a.passwordHash = hash(s("password")); a.firstName = s("first_name").ifEmpty { null }
        val t = newToken(); st.mailTokens[t] = "verify" to a
        st.mail(email, "Подтвердите почту", "link=$SITE/__mail/verify?token=$t")
        JSONObject().put("requires_verification", true).put("message", "Check your email").put("email", email)
    }

    on("POST", "auth/email/login") {
        val a = st.account(s("email"))
        if (a != null) {
            a.failedLogins.removeIf { it.isBefore(Instant.now().minusSeconds(600)) }
            if (a.failedLogins.size >= 5) throw Fail(429, "Too many requests")
        }
        if (a == null) throw Fail(401, "Invalid email or password")
        if (a.passwordHash == null) throw Fail(400, "Password login not configured")
        if (a.passwordHash != hash(s("password"))) { a.failedLogins.add(Instant.now()); throw Fail(401, "Invalid email or password") }
        if (!a.emailVerified) throw Fail(403, "Email not verified")
        if (!a.twofa) return@on login(a, "по почте")
        // Вход по коду: вызов с кодом по основному каналу, остальные — на выбор.
        val ch = Challenge(newToken(), a, agent, ip).also { st.challenges[it.id] = it }
        val choose = (a.channels + "app").filter { available(a, it) }.distinct()
        val via = deliver(a, choose.take(1), "Код для входа", ch.code, ch.device)
        JSONObject().put("twofa_required", true).put("challenge", ch.id).put("via", via)
            .put("email", a.email ?: "").put("choose", JSONArray(choose))
    }

    fun Call.challenge(): Challenge {
        val c = st.challenges[s("challenge")]
        if (c == null || c.until.isBefore(Instant.now()) || c.tries >= 5) {
            st.challenges.remove(s("challenge")); throw Fail(400, "Код устарел. Войдите заново")
        }
        return c
    }
    on("POST", "__2fa/login-send") {
        val c = challenge()
        c.code = newCode()
        JSONObject().put("via", deliver(c.account, listOf(s("channel")), "Код для входа", c.code, c.device)).put("email", c.account.email ?: "")
    }
    on("POST", "__2fa/login-verify") {
        val c = challenge()
        if (c.code != s("code")) { c.tries++; throw Fail(400, "Неверный код") }
        st.challenges.remove(c.id)
        login(c.account, "по почте с кодом")
    }

    on("POST", "auth/refresh") {
        val old = s("refresh_token")
        val x = st.sessions.firstOrNull { it.refresh == old && it.ended == null } ?: throw Fail(401, "Invalid refresh token")
        x.refresh = newToken(40)
        st.access(x)
    }
    on("POST", "auth/logout") { token.session.ended = Instant.now(); null }
    on("GET", "auth/me") { userJson(st, me) }

    on("POST", "auth/password/forgot") {
        if (!EMAIL.matches(s("email"))) throw Fail(400, "Please enter a valid email address")
        st.account(s("email"))?.takeIf { it.email != null }?.let { a ->
            val t = newToken(); st.mailTokens[t] = "reset" to a
            st.mail(a.email!!, "Восстановление пароля", "link=$SITE/__mail/reset?token=$t")
        }
        JSONObject().put("message", "Если аккаунт есть, письмо со ссылкой отправлено")
    }

    // === Telegram: deeplink ===

    on("POST", "auth/deeplink/request") {
        val d = Deeplink(newToken()).also { st.deeplinks[it.token] = it }
        // Бот-заглушка: ссылка подтверждения ждёт в логе, пока её не откроют.
        st.mail("telegram-bot", "Вход через Telegram", "link=$SITE/__tg/start?token=${d.token}")
        JSONObject().put("token", d.token).put("bot_username", "garsatro_stub_bot").put("expires_in", 300)
    }
    on("POST", "auth/deeplink/poll") {
        val d = st.deeplinks[s("token")] ?: throw Fail(404, "Token not found")
        if (d.until.isBefore(Instant.now())) { st.deeplinks.remove(d.token); throw Fail(410, "Token expired") }
        val a = d.account ?: throw Fail(202, "pending")
        st.deeplinks.remove(d.token)
        login(a, "через Telegram")
    }

    // === Яндекс и VK ===

    on("GET", "auth/oauth/providers") {
        JSONObject().put("providers", JSONArray(PROVIDERS.map { (k, v) -> JSONObject().put("name", k).put("display_name", v) }))
    }
    on("GET", "auth/oauth/*/authorize") { oauthStart(arg(2), null) }
    on("POST", "auth/oauth/*/callback") {
        val p = arg(2)
        val id = oauthIdentity(p, null)
        st.accounts.firstOrNull { it.providers[p] == id }?.let { return@on login(it, "через ${PROVIDERS[p]}") }
        // Почта от провайдера: подтверждённый аккаунт с ней получает этот вход, неподтверждённый — нет.
        val email = "$id@$p.example"
        val a = st.account(email)
        if (a != null && !a.emailVerified) throw Fail(400, "An account with this email exists but has not been verified yet")
        val acc = a ?: Account(st.next(), email).also { it.emailVerified = true; it.emailFrom = p; st.accounts.add(it) }
        acc.providers[p] = id
        login(acc, "через ${PROVIDERS[p]}")
    }
    on("GET", "auth/account/link/*/init") { oauthStart(arg(3), me) }
    on("POST", "auth/account/link/*/callback") {
        val p = arg(3)
        val id = oauthIdentity(p, me)
        val other = st.accounts.firstOrNull { it.providers[p] == id && it !== me }
        if (other != null) return@on JSONObject().put("merge_required", true).put("provider", p)
        me.providers[p] = id
        JSONObject().put("success", true).put("provider", p)
    }
    on("GET", "auth/account/linked-providers") {
        val a = me
        val list = listOf("telegram") + PROVIDERS.keys
        JSONObject().put("providers", JSONArray(list.map { p ->
            val who = if (p == "telegram") a.telegramId?.let { a.username?.let { u -> "@$u" } ?: "ID $it" } else a.providers[p]
            JSONObject().put("provider", p).put("linked", who != null).put("identifier", who ?: "")
                .put("forgets_email", if (a.emailFrom == p && a.passwordHash == null) a.email ?: "" else "")
        }))
    }
    on("POST", "auth/account/unlink/*") {
        val a = me; val p = arg(3)
        val linked = if (p == "telegram") a.telegramId != null else a.providers.containsKey(p)
        if (!linked) throw Fail(400, "Этот способ входа не привязан")
        val ways = (if (a.email != null && a.passwordHash != null) 1 else 0) + (if (a.telegramId != null) 1 else 0) + a.providers.size
        if (ways <= 1) throw Fail(400, "Нельзя отвязать единственный способ входа")
        if (p == "telegram") { a.telegramId = null; a.notifyTg = false; a.channels = a.channels - "telegram" } else a.providers.remove(p)
        if (a.emailFrom == p && a.passwordHash == null) { a.email = null; a.emailVerified = false; a.emailFrom = null }
        null
    }

    // === Вход по коду (2FA) и защищённые действия ===

    on("GET", "__2fa/status") {
        val a = me
        JSONObject().put("enabled", a.twofa).put("channels", JSONArray(a.channels)).put("channel", a.channels.firstOrNull() ?: "email")
            .put("email", a.email ?: "").put("email_verified", a.emailVerified).put("has_telegram", a.telegramId != null)
            .put("notify", a.notifyMail).put("notify_tg", a.notifyTg).put("app_phones", JSONArray(a.phones.values.map { it.name }))
    }
    on("POST", "__2fa/start") {
        val a = me; val action = s("action")
        val wanted = body.optJSONArray("channels")?.let { c -> (0 until c.length()).map { c.optString(it) } }
        val channels = when (action) {
            "enable", "channels" -> (wanted ?: a.channels).ifEmpty { listOf("email") }
            "disable" -> a.channels
            else -> throw Fail(400, "Неизвестное действие")
        }
        // Новые каналы должны работать: код приходит по ним.
        if (action != "disable") for (ch in channels) if (!available(a, ch)) throw Fail(400, when (ch) {
            "email" -> "Please verify your email first"
            "telegram" -> "Привяжите Telegram, чтобы получать коды в нём"
            "app" -> "Войдите в приложение на другом телефоне, чтобы получать коды там"
            else -> "Неизвестный способ: $ch"
        })
        val c = issue(a, "2fa:$action", channels.joinToString(","))
        JSONObject().put("via", deliver(a, channels, "Код подтверждения", c.code)).put("email", a.email ?: "")
    }
    on("POST", "__2fa/confirm") {
        val c = check("2fa:${s("action")}", s("code"))
        when (s("action")) {
            "enable" -> { me.twofa = true; me.channels = c.extra!!.split(",") }
            "disable" -> me.twofa = false
            "channels" -> me.channels = c.extra!!.split(",")
        }
        null
    }
    on("POST", "__2fa/notify") {
        if (body.optBoolean("enabled") && !available(me, "email")) throw Fail(400, "Please verify your email first")
        me.notifyMail = body.optBoolean("enabled"); null
    }
    on("POST", "__2fa/notify-tg") {
        if (body.optBoolean("enabled") && me.telegramId == null) throw Fail(400, "Привяжите Telegram, чтобы получать уведомления в нём")
        me.notifyTg = body.optBoolean("enabled"); null
    }
    on("POST", "__2fa/secure-start") {
        val a = me; val action = s("action")
        var extra: String? = null
        when (action) {
            "password" -> {}
            "emailchange" -> {
                val mail = s("new_email").lowercase()
                if (!EMAIL.matches(mail)) throw Fail(400, "Please enter a valid email address")
                if (mail == a.email || st.account(mail) != null) throw Fail(400, "Email already registered")
                extra = mail
            }
            else -> throw Fail(400, "Неизвестное действие")
        }
        val c = issue(a, "secure:$action", extra)
        val channels = if (a.twofa) a.channels else listOf("email", "telegram", "app").filter { available(a, it) }.take(1)
        JSONObject().put("via", deliver(a, channels, "Код подтверждения", c.code)).put("email", a.email ?: "")
    }
    on("POST", "__2fa/secure-confirm") {
        val action = s("action")
        if (action == "password" && s("password").length < 8) throw Fail(400, "Пароль должен быть не короче 8 символов")
        val c = check("secure:$action", s("code"))
        if (action == "password") {
            me.passwordHash = hash(s("password"))
            // Остальные входы завершаются; этот остаётся.
            st.sessions.filter { it.account === me && it !== token.session && it.refresh != s("refresh_token") && it.ended == null }
                .forEach { it.ended = Instant.now() }
            return@on null
        }
        // Смена почты: второй код — на новый адрес.
        val next = issue(me, "emailchange", c.extra)
        st.mail(c.extra!!, "Подтвердите новую почту", "code=${next.code}")
        JSONObject().put("success", true).put("sent_to", c.extra)
    }
    on("POST", "auth/email/change/verify") {
        val c = check("emailchange", s("code"))
        if (st.account(c.extra!!) != null) throw Fail(400, "Email already registered")
        me.email = c.extra; me.emailVerified = true; me.emailFrom = null
        JSONObject().put("success", true).put("email", me.email)
    }
    on("POST", "__2fa/sessions") { sessions() }
    on("POST", "__2fa/sessions-end") {
        val x = st.sessions.firstOrNull { it.account === me && it.id == s("id") } ?: throw Fail(404, "Сессия не найдена")
        x.ended = x.ended ?: Instant.now()
        sessions()
    }

    // === Канал приложения: телефон с входом получает коды для входа на других устройствах ===

    fun Call.phone(): Phone = me.phones[s("id")] ?: throw Fail(404, "Телефон не подключён к кодам")
    on("POST", "__2fa/app-on") {
        val id = s("id").ifEmpty { throw Fail(400, "Нет id телефона") }
        st.accounts.forEach { if (it !== me) it.phones.remove(id) }
        me.phones.getOrPut(id) { Phone(id, s("name").ifEmpty { agent }) }.also { p ->
            s("name").takeIf { it.isNotEmpty() }?.let { p.name = it }
        }
        JSONObject().put("success", true).put("phones", JSONArray(me.phones.values.map { it.name }))
    }
    on("POST", "__2fa/app-off") {
        me.phones.remove(s("id"))
        if (me.phones.isEmpty()) me.channels = me.channels.filter { it != "app" }.ifEmpty { listOf("email") }
        null
    }
    on("POST", "__2fa/app-poll") {
        val p = phone()
        p.codes.removeIf { it.optLong("until") < Instant.now().epochSecond }
        val test = p.test; p.test = false
        JSONObject().put("codes", JSONArray(p.codes.toList())).put("test", test)
    }
    on("POST", "__2fa/app-test") {
        phone().test = true
        JSONObject().put("success", true).put("at", Instant.now().epochSecond)
    }
}

/** Parses the ISO time the app sends back (expected_end_date). */
fun parseTime(s: String): Instant? = try { OffsetDateTime.parse(s).toInstant() } catch (_: Exception) {
    try { Instant.parse(s) } catch (_: Exception) { null }
}
