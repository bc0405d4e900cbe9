/*
 * Wraps the cabinet HTTP API for the app: every request goes through raw, which tries the primary
 * base URL and then the backup on a 502 or a network failure, and parses the reply into a
 * JSONObject, JSONArray or plain string. Access and refresh tokens live in one process-wide Tokens
 * object, shared by all Api instances and persisted in the "cabinet" preferences. call adds one
 * refresh-and-retry on 401, and if the session can't be restored it runs lost, which logs out,
 * resets Codes and shows a single notification. upload sends multipart data to the primary base
 * only, and detail turns error bodies into Russian messages.
 */
package com.garsatro.vpn

import android.content.Context
import android.content.SharedPreferences
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** API клиент: Bearer-авторизация, 401 → один refresh под локом + повтор; 401 после неудачного
 *  refresh → уведомка «войдите снова» + сброс кодов. При 502 — переход на запасной домен. */
class Api(ctx: Context) {
    /**
     * body is a JSONObject or JSONArray when the trimmed text starts with { or [, otherwise the
     * trimmed text itself, which is empty for an empty reply.
     */
    data class Resp(val status: Int, val body: Any?)

    /** Контекст приложения (или сам ctx, если его нет). */
    val app: Context = ctx.applicationContext ?: ctx

    /**
     * Holds only the two tokens, which is why logout can clear the whole file.
     */
    private val prefs = ctx.getSharedPreferences("cabinet", Context.MODE_PRIVATE)

    // Токены — общие на процесс, а не поля экземпляра: все экземпляры Api читают
    // одни и те же токены. Лок — тоже общий на процесс.
    private object Tokens {
        // Guarded by synchronized(Tokens) in init, so only the first Api in the process reads
        // prefs and later instances see the live in-memory tokens.
        var loaded = false
        @Volatile var access: String? = null
        @Volatile var refresh: String? = null
    }

    val access: String? get() = Tokens.access
    private var refresh: String?
        get() = Tokens.refresh
        set(v) { Tokens.refresh = v }
    private var accessToken: String?
        get() = Tokens.access
        set(v) { Tokens.access = v }

    init {
        synchronized(Tokens) {
            if (!Tokens.loaded) {
                // A missing key gives null, so a fresh install starts logged out.
                Tokens.access = prefs.getString("access", null)
                Tokens.refresh = prefs.getString("refresh", null)
                Tokens.loaded = true
            }
        }
    }
    val refreshToken: String? get() = refresh
    val loggedIn: Boolean get() = access != null

    // Основной контур и запасной.
    private val bases = listOf(
        "https://cabinet.example/api/cabinet.php?p=",
        "https://cabinet-backup.example/api/cabinet.php?p=",
    )

    fun saveTokens(o: JSONObject) {
        accessToken = str(o, "access_token").ifEmpty { null }
        // An empty refresh_token in the response keeps the current refresh token instead of
        // erasing it.
        refresh = str(o, "refresh_token").ifEmpty { refresh }
        prefs.edit().putString("access", access).putString("refresh", refresh).apply()
    }

    fun logout() {
        accessToken = null; refresh = null
        prefs.edit().clear().apply()
    }

    /** Сессия потеряна (refresh отклонён): выход + сброс кодов и одна уведомка.
     *  Проверка и выход — под локом Tokens, чтобы два экземпляра Api не сделали это дважды. */
    private fun lost() {
        // Reading loggedIn and logging out in one lock means that when two threads lose the
        // session together, only the first sees true and goes on to reset codes and notify.
        val wasIn = synchronized(Tokens) { loggedIn.also { logout() } }
        if (!wasIn) return
        Codes.reset(app)
        // Не показываем повторно, если уведомка уже на экране.
        if (!Notifier.visible) Notifier.show(app, 3011, "Войдите в аккаунт снова",
            "Вход на этом телефоне завершён. Без него не придут уведомления об оплате, ответы поддержки и коды.", "login")
    }

    /** Сознательный выход: сначала локально сбрасываем токены, затем снимаем телефон
     *  с сервера (app-off) и завершаем сессию (auth/logout); уведомку не показываем.
     *  Best effort: каждый запрос идёт по контурам до первого ответа, отличного от 502. */
    suspend fun signOff() {
        // The token is captured before logout clears it, so the server calls below can still
        // authenticate.
        val tok = access
        logout()
        if (tok == null) return
        withContext(Dispatchers.IO) {
            for (b in bases) {
                val st = post(tok, b, "/__2fa/app-off", JSONObject().put("id", Codes.phoneId(app)))
                // post maps every exception to 502, so a network failure on the primary also falls
                // through to the backup.
                if (st != 502) break
            }
            for (b in bases) if (post(tok, b, "/auth/logout", JSONObject()) != 502) break
        }
    }

    /** Один запрос выхода; при любой ошибке — 502 (переход к следующему контуру). */
    private fun post(tok: String, base: String, path: String, body: JSONObject): Int = try {
        // Only the status code is used; the body is closed unread by use.
        http.newCall(Request.Builder()
            .url(base + URLEncoder.encode(path, "UTF-8"))
            .post(body.toString().toRequestBody(JSON))
            .header("Accept", "application/json")
            .header("User-Agent", Phone.agent)
            .header("Authorization", "Bearer $tok")
            .header("X-Cabinet-Auth", "Bearer $tok")
            .build()
        ).execute().use { it.code }
    } catch (_: Throwable) { 502 }

    private fun raw(method: String, path: String, body: Any?, auth: Boolean): Resp {
        // Для __2fa — короткие тайм-ауты.
        val twoFa = path.startsWith("/__2fa/app-")
        // Идемпотентные запросы при 502 перебирают контуры всегда; мутации — только в пределах
        // 12 с от начала попытки, а при обрыве после отправки не повторяются (иначе дубль действия).
        val safe = method == "GET" || path.startsWith("/auth/") || path.startsWith("/__app/") || twoFa
        // newBuilder derives a client from http with its own timeouts, leaving http itself
        // unchanged.
        val client = if (twoFa) http.newBuilder()
            .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
            .callTimeout(9, java.util.concurrent.TimeUnit.SECONDS)
            .build() else http
        var lastErr: Exception? = null
        for (base in bases) {
            // A fresh Sent per attempt is attached as a request tag, and its yes flag decides
            // below whether a failed mutation may be retried.
            val sent = Sent()
            val start = System.nanoTime()
            try {
                // OkHttp requires a body for POST-like methods, so a null body becomes an empty
                // one for every method except GET.
                val req = body?.toString()?.toRequestBody(JSON)
                    ?: if (method == "GET") null else ByteArray(0).toRequestBody(null)
                // The whole path, including any query from q, is URL-encoded into the value of the
                // p parameter.
                val b = Request.Builder().url(base + URLEncoder.encode(path, "UTF-8")).method(method, req)
                    .tag(Sent::class.java, sent)
                    .header("Accept", "application/json")
                    // Тексты ошибок — на русском.
                    .header("Accept-Language", "ru")
                    .header("User-Agent", Phone.agent)
                if (auth) access?.let { b.header("Authorization", "Bearer $it").header("X-Cabinet-Auth", "Bearer $it") }
                // The body is read fully inside use, so the connection is released before parsing.
                val (st, text) = client.newCall(b.build()).execute().use { it.code to (it.body?.string() ?: "") }
                // 502 на не последнем контуре — пробуем следующий (мутации — только до дедлайна 12 с).
                val inTime = System.nanoTime() - start < 12_000_000_000L
                if (st != 502 || base == bases.last() || (!safe && !inTime)) {
                    val trimmed = text.trim()
                    // Text that starts with { but is not valid JSON throws here and is handled
                    // like a connection failure, going to lastErr.
                    val parsed: Any = when {
                        trimmed.startsWith("{") -> JSONObject(trimmed)
                        trimmed.startsWith("[") -> JSONArray(trimmed)
                        else -> trimmed
                    }
                    return Resp(st, parsed)
                }
                continue
            } catch (e: Exception) { lastErr = e }
            // A non-safe request that may have reached the server stops here instead of being
            // resent to the backup.
            if (sent.yes && !safe)
                throw ApiError(0, "Связь прервалась, ответ не дошёл. Проверьте, выполнилось ли действие, и только потом повторяйте.", lastErr)
        }
        // Reached when every base failed with an exception; lastErr keeps the last cause.
        throw ApiError(0, "Нет связи с сервером. Проверьте интернет.", lastErr)
    }

    /** true — токены обновлены (можно повторять); false — refresh невалиден */
    private fun refreshTokens(used: String?): Boolean = synchronized(Tokens) {
        // 401 прилетел со старыми — кто-то другой уже обновил; чужую сессию не вышибаем
        if (access != null && access != used) return true
        // No refresh token means refresh is impossible, and call then treats the 401 as a lost
        // session.
        val rtok = refresh ?: return false
        // auth=false keeps the stale access token off the refresh request; other callers block on
        // the Tokens lock until it finishes.
        val (st, b) = raw("POST", "/auth/refresh", JSONObject().put("refresh_token", rtok), false)
        if (st == 200 && b is JSONObject && b.has("access_token")) {
            // Если за время запроса refresh-токен сменился (выход), новые токены не сохраняем
            if (refresh != rtok) return false
            saveTokens(b)
            return true
        }
        // 5xx/429/408 — сервис недоступен, а не токен протух: сессию потерянной не считаем.
        if (st >= 500 || st == 429 || st == 408) throw ApiError(st, "Сервер временно недоступен. Попробуйте позже.")
        // Any other failure, such as 400 or 401 from the refresh endpoint, means the refresh token
        // is no longer valid.
        return false
    }

    suspend fun call(method: String, path: String, body: Any? = null, auth: Boolean = true): Any? {
        return withContext(Dispatchers.IO) {
            // Captured before the request so that refreshTokens can tell whether another thread
            // has already replaced this token.
            val sent = access // то, чем реально шли — под него и refresh
            var r = raw(method, path, body, auth)
            // At most one retry; a second 401 goes straight to lost.
            if (r.status == 401 && auth && refreshTokens(sent)) r = raw(method, path, body, auth)
            // An ApiError thrown by refreshTokens for 5xx, 429 or 408 skips this line, so the
            // session survives outages.
            if (r.status == 401 && auth) { lost(); throw ApiError(401, "Войдите снова") }
            // The raw body is passed along with the message for callers that need the server
            // details.
            if (r.status !in 200..299) throw ApiError(r.status, detail(r.body, r.status), r.body)
            // Сообщаем об успешном запросе.
            Events.sent(method, path)
            // May be a JSONObject, JSONArray or String, depending on how raw parsed it.
            r.body
        }
    }

    /**
     * No auth header, refresh or status check; the caller gets the Resp even for non-2xx codes.
     */
    suspend fun rawCall(method: String, path: String, body: Any? = null) =
        withContext(Dispatchers.IO) { raw(method, path, body, false) }

    /** multipart/form-data ({file, media_type}) с учётом 401/refresh. Идёт на основной контур.
     *  Возвращает тело ответа как JSON. */
    suspend fun upload(path: String, bytes: ByteArray, name: String, mime: String, kind: String): JSONObject {
        return withContext(Dispatchers.IO) {
            val sent = access
            // Exceptions from once propagate as-is, and there is no fallback to the backup base.
            var (st, text) = once(name, bytes, mime, kind, path)
            // A 401 that remains after the retry falls through to the status check below without
            // calling lost.
            if (st == 401 && refreshTokens(sent)) { val r2 = once(name, bytes, mime, kind, path); st = r2.first; text = r2.second }
            // A non-JSON body becomes an empty object, so detail falls back to the status-based
            // messages.
            val b = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            if (st !in 200..299) throw ApiError(st, detail(b, st))
            b
        }
    }

    private fun once(name: String, bytes: ByteArray, mime: String, kind: String, path: String): Pair<Int, String> {
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, bytes.toRequestBody(mime.toMediaType()))
            .addFormDataPart("media_type", kind).build()
        // Always bases[0], using the same p= encoding as raw.
        val b = Request.Builder().url(bases[0] + URLEncoder.encode(path, "UTF-8")).post(mp)
            .header("Accept", "application/json").header("User-Agent", Phone.agent)
        access?.let { b.header("Authorization", "Bearer $it").header("X-Cabinet-Auth", "Bearer $it") }
        return http.newCall(b.build()).execute().use { it.code to (it.body?.string() ?: "") }
    }

    /**
     * Any non-object body, including an array or a string, yields an empty JSONObject.
     */
    suspend fun obj(method: String, path: String, body: Any? = null): JSONObject =
        call(method, path, body) as? JSONObject ?: JSONObject()

    companion object {
        // q(7) gives "?subscription_id=7" and q(null) gives "", which is appended to a path.
        fun q(sid: Long?) = if (sid != null) "?subscription_id=$sid" else ""

        fun detail(b: Any?, status: Int): String {
            // Reads the "detail" field, which may be a string, an object with message, or an array
            // whose first item has msg.
            val d = (b as? JSONObject)?.opt("detail")
            // A plain-string body is used only when it is under 200 characters, so long non-JSON
            // pages do not reach the user.
            val raw = when (d) { is String -> d; is JSONObject -> str(d, "message");
                is JSONArray -> d.optJSONObject(0)?.let { str(it, "msg") ?: d.toString() } ?: d.toString()
                else -> if (b is String && b.isNotBlank()) (if (b.length < 200) b else "") else "" }
            // 428 always maps to the terms message, even if the body has text; for example
            // {"detail":"Too many requests"} with status 400 becomes the Russian "too many
            // attempts" message.
            return when {
                status == 428 -> "Чтобы создать аккаунт, примите условия"
                raw.isNotBlank() -> translate(raw)
                status == 429 -> "Слишком часто. Подождите немного."
                status >= 500 -> "Сервер временно недоступен. Попробуйте позже."
                else -> "Ошибка $status"
            }
        }

        // Matches case-insensitively, and the first matching substring wins.
        private fun translate(s0: String): String {
            var s = s0
            // Order matters, and in the "not active" branch && binds tighter than ||, so
            // "deactivated" alone is enough to match.
            if (s.contains("Invalid email or password", true)) s = "Неверная почта или пароль"
            else if (s.contains("Insufficient", true)) s = "Недостаточно средств на балансе"
            else if (s.contains("not verified", true)) s = "Почта не подтверждена. Откройте письмо со ссылкой."
            else if (s.contains("already registered", true)) s = "Эта почта уже зарегистрирована"
            else if (s.contains("verify your email", true)) s = "Сначала подтвердите почту: ссылка в письме"
            else if (s.contains("cannot be used for registration", true)) s = "Эту почту нельзя использовать для регистрации"
            else if (s.contains("Disposable email", true)) s = "Временные почтовые ящики не подходят. Укажите настоящую почту."
            else if (s.contains("valid email", true)) s = "Проверьте адрес почты"
            else if (s.contains("Password login not configured", true)) s = "Для этого аккаунта не задан пароль. Войдите через Telegram, Яндекс или ВК"
            else if (s.contains("Too many requests", true)) s = "Слишком много попыток. Подождите минуту."
            else if (s.contains("Email service is not configured", true)) s = "Отправка писем пока не настроена. Напишите в поддержку."
            else if (s.contains("not active", true) && s.contains("account", true) || s.contains("deactivated", true)) s = "Аккаунт заблокирован"
            else if (s.contains("expired OAuth state", true)) s = "Вход устарел. Нажмите кнопку входа ещё раз"
            else if (s.contains("OAuth provider is not available", true)) s = "Этот способ входа сейчас недоступен"
            else if (s.contains("exchange authorization code", true) || s.contains("user information from provider", true))
                s = "Не получилось войти. Попробуйте ещё раз."
            else if (s.contains("has not been verified yet", true))
                s = "Аккаунт с этой почтой уже есть, но почта не подтверждена. Откройте письмо со ссылкой и попробуйте снова."
            else if (s.contains("Already at minimum device limit", true))
                s = "Уже минимум мест для этого тарифа"
            // Text matching none of the patterns is returned unchanged.
            return s
        }
    }
}
