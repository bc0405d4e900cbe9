/*
 * Stand-in for the cabinet backend and the app's other `.example` hosts, which can't be had here:
 * one small HTTPS server on 127.0.0.1 that answers every host name the app uses (runs map the
 * names to 127.0.0.1 through jdk.net.hosts.file and trust its own certificate). It serves the
 * cabinet API (`/api/cabinet.php?p=<path>`, routed to Auth.kt, Shop.kt and Support.kt), the
 * server-status, promo-periods and update documents of the sites, the site's legal documents page
 * (one anchor a document), the subscription links, and the pages that stand in for outside
 * services: the mail links, the Telegram bot's confirm link, the Yandex/VK authorize page and the
 * payment page (which never pays). The VPN servers named in the subscription links are host names
 * mapped to 127.0.0.1 too; most of them get a small TCP listener that answers, one gets none.
 *
 * Start: `CabinetServer().start()` (port 443: the app's URLs carry no port), `stop()` when done;
 * state lives in `store` and can be replaced by a fresh Store between tests.
 */
package cabinet

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** A VPN server of the subscription: a host name under .example and the port of its listener. */
class Node(val name: String, val cc: String, val host: String, val proto: String, val lte: Boolean, val alive: Boolean) {
    var port = 0
    @Volatile var maintenance = false
}

/** One API request: what was sent, and the store to answer from. */
class Call(val st: Store, val args: List<String>,
           val query: Map<String, String>, val raw: ByteArray, val ex: HttpExchange) {
    val body: JSONObject by lazy {
        val t = String(raw, Charsets.UTF_8).trim()
        if (t.startsWith("{")) try { JSONObject(t) } catch (_: Exception) { throw Fail(422, "Неверный JSON") } else JSONObject()
    }
    val agent: String get() = ex.requestHeaders.getFirst("User-Agent") ?: ""
    val ip: String get() = ex.remoteAddress.address.hostAddress
    fun s(k: String): String = if (body.has(k) && !body.isNull(k)) body.optString(k).trim() else ""
    fun arg(i: Int) = args[i]

    /** The signed-in account, from a live access token; 401 otherwise. */
    val token: Token by lazy {
        val h = ex.requestHeaders.getFirst("Authorization") ?: ex.requestHeaders.getFirst("X-Cabinet-Auth")
            ?: throw Fail(401, "Not authenticated")
        val t = st.tokens[h.removePrefix("Bearer").trim()] ?: throw Fail(401, "Invalid token")
        if (t.until.isBefore(Instant.now()) || t.session.ended != null) throw Fail(401, "Token expired")
        t
    }
    val me: Account get() = token.session.account
}

class CabinetServer(@Volatile var store: Store = Store()) {
    val nodes = listOf(
        Node("🇳🇱 Нидерланды", "NL", "nl-1.example", "vless-reality", false, true),
        Node("🇩🇪 Германия", "DE", "de-1.example", "vless-ws", false, true),
        Node("🇫🇮 Финляндия", "FI", "fi-1.example", "trojan", false, true),
        Node("🇵🇱 Польша", "PL", "pl-1.example", "ss", false, true),
        Node("🇸🇪 Швеция", "SE", "se-1.example", "ss", false, false),
        Node("🇷🇺 LTE Авто-выбор", "RU", "lte-1.example", "vless-reality", true, true),
        Node("🇷🇺 LTE Москва", "RU", "lte-2.example", "trojan", true, true),
    )
    private var https: HttpsServer? = null
    private var pool: java.util.concurrent.ExecutorService? = null
    private val sockets = mutableListOf<ServerSocket>()
    private val routes = mutableListOf<Triple<String, List<String>, Call.() -> Any?>>()

    /** Registers an API route; `*` in the pattern matches one path segment. */
    fun on(method: String, pattern: String, h: Call.() -> Any?) {
        routes.add(Triple(method, pattern.trim('/').split("/"), h))
    }

    init { auth(this); shop(this); support(this) }

    fun start(port: Int = 443): CabinetServer {
        val pass = System.getProperty("cabinet.storepass", "changeit").toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("cabinet.keystore", "stubs/cabinet/keystore.p12")).use { ks.load(it, pass) }
        // The JDK's own provider: the HTTPS server runs on SunJSSE whatever else is installed.
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        // SunJSSE builds its TLS tables from the first security provider; with another one in front
        // (Robolectric puts Conscrypt there) they fail, so they are built once with the JDK's in front,
        // and key exchange keeps to the curves that provider can do (it has no X25519 for SunJSSE).
        val ahead = Security.getProviders().takeWhile { it.name != "SUN" }
        if (ahead.isNotEmpty() && System.getProperty("jdk.tls.namedGroups") == null)
            System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1")
        ahead.forEach { Security.removeProvider(it.name) }
        try { ssl.createSSLEngine() } finally { ahead.forEachIndexed { i, p -> Security.insertProviderAt(p, i + 1) } }
        val lo = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
        for (n in nodes) {
            val s = ServerSocket(0, 50, lo)
            n.port = s.localPort
            // Без слушателя: порт занят на миг и сразу освобождён, там никто не отвечает.
            if (!n.alive) { s.close(); continue }
            sockets.add(s)
            thread(isDaemon = true, name = "vpn-${n.host}") { answer(s) }
        }
        pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "cabinet").apply { isDaemon = true } }
        https = HttpsServer.create(InetSocketAddress(lo, port), 50).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = pool
            createContext("/") { ex -> serve(ex) }
            start()
        }
        return this
    }

    fun stop() {
        https?.stop(0); https = null
        pool?.shutdownNow(); pool = null
        sockets.forEach { runCatching { it.close() } }; sockets.clear()
    }

    /** A VPN server's listener: takes connections, reads until the peer goes. */
    private fun answer(s: ServerSocket) {
        while (!s.isClosed) {
            val c = try { s.accept() } catch (_: Exception) { return }
            thread(isDaemon = true) { c.use { it.soTimeout = 30_000; runCatching { while (it.getInputStream().read() >= 0) {} } } }
        }
    }

    /** Whether a node answers TCP now, and in how many milliseconds. */
    fun probe(n: Node): Int? = try {
        val t0 = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), n.port), 1000) }
        ((System.nanoTime() - t0) / 1_000_000).toInt().coerceAtLeast(1)
    } catch (_: Exception) { null }

    private fun serve(ex: HttpExchange) {
        try {
            val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(":")
            if (host in store.brokenHosts) return send(ex, 502, "text/html", "<h1>502 Bad Gateway</h1>")
            val path = ex.requestURI.path
            val raw = ex.requestBody.readBytes()
            when {
                path == "/api/cabinet.php" -> api(ex, raw)
                path == "/api/status.php" -> json(ex, 200, status())
                path == "/api/promo-periods.php" -> json(ex, 200, promoPeriods())
                path == "/api/app-update.php" -> json(ex, 200, update())
                path == "/download/garsatro-$UPDATE_NAME.apk" -> send(ex, 200, "application/vnd.android.package-archive", apk)
                path.startsWith("/sub/") -> subscription(ex, path.removePrefix("/sub/"))
                path.startsWith("/img/") -> send(ex, 200, "image/png", picture(path))
                else -> page(ex, path, params(ex.requestURI.rawQuery))
            }
        } catch (e: Exception) {
            runCatching { json(ex, 500, JSONObject().put("detail", "Internal error: $e")) }
        } finally { ex.close() }
    }

    // === API ===

    private fun api(ex: HttpExchange, raw: ByteArray) {
        val p = params(ex.requestURI.rawQuery)["p"] ?: return json(ex, 404, JSONObject().put("detail", "Not Found"))
        val segs = p.substringBefore("?").trim('/').split("/").map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val query = params(p.substringAfter("?", ""))
        val method = ex.requestMethod
        val fits = routes.filter { (_, pat) -> pat.size == segs.size && pat.indices.all { pat[it] == "*" || pat[it] == segs[it] } }
        val route = fits.firstOrNull { it.first == method }
            ?: return json(ex, if (fits.isEmpty()) 404 else 405, JSONObject().put("detail", if (fits.isEmpty()) "Not Found" else "Method Not Allowed"))
        val st = store
        try {
            val r = synchronized(st) { route.third(Call(st, segs, query, raw, ex)) }
            json(ex, 200, r ?: JSONObject().put("success", true))
        } catch (f: Fail) {
            json(ex, f.status, JSONObject().put("detail", f.detail))
        }
    }

    // === Документы сайтов ===

    /** The status page: each server's state is a real TCP check of its listener. */
    private fun status(): JSONObject {
        val arr = JSONArray()
        for (n in nodes) {
            val ms = if (n.maintenance) null else probe(n)
            arr.put(JSONObject().put("name", n.name).put("cc", n.cc).put("online", ms != null)
                .put("maintenance", n.maintenance).put("latencyMs", ms ?: 0))
        }
        return JSONObject().put("servers", arr).put("lastCheckTs", Instant.now().epochSecond)
    }

    /** Periods each promo discount applies to, by lowercased code. */
    private fun promoPeriods(): JSONObject {
        val rules = JSONObject()
        store.promos.filter { it.kind == "discount" && it.periods != null }.forEach { rules.put(it.code.lowercase(), JSONArray(it.periods)) }
        return JSONObject().put("rules", rules)
    }

    // Предлагаемое обновление: его файл и sha256 считаются из одних и тех же байтов, sha256 — один раз.
    val apk: ByteArray = ("PK garsatro $UPDATE_NAME stand-in package\n").repeat(2000).toByteArray()
    private val apkHash = hash(apk)

    private fun update() = JSONObject().put("code", UPDATE_CODE).put("name", UPDATE_NAME)
        .put("url", "https://primary.example/download/garsatro-$UPDATE_NAME.apk")
        .put("sha256", apkHash)
        .put("notes", "Исправления и ускорение подключения.").put("force", false)

    /** A plain picture for a news item: one colour from its name. */
    private fun picture(path: String): ByteArray {
        val img = java.awt.image.BufferedImage(320, 160, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = java.awt.Color(0x1E3A8A or (path.hashCode() and 0x3F3F3F)); g.fillRect(0, 0, 320, 160); g.dispose()
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray()
    }

    // === Ссылка подписки ===

    private fun subscription(ex: HttpExchange, token: String) {
        val st = store
        val text = synchronized(st) {
            val s = st.subs.firstOrNull { it.link == token } ?: return send(ex, 404, "text/plain", "Not Found")
            if (!s.active) return@synchronized placeholder("Подписка истекла")
            val hwid = ex.requestHeaders.getFirst("x-hwid")
            if (!hwid.isNullOrEmpty() && hwid !in s.hwids) {
                if (s.hwids.size >= s.devices) {
                    ex.responseHeaders.add("x-hwid-max-devices-reached", "true")
                    return@synchronized placeholder("Достигнут лимит устройств")
                }
                s.hwids[hwid] = Device(hwid, ex.requestHeaders.getFirst("x-device-os") ?: "",
                    ex.requestHeaders.getFirst("x-device-model") ?: "")
            }
            nodes.filter { !it.lte || s.tariff.lte }.joinToString("\n") { link(it, s) }
        }
        // v2ray-клиентам — base64 (URL-safe, как его читает приложение), остальным — текстом.
        val ua = ex.requestHeaders.getFirst("User-Agent") ?: ""
        send(ex, 200, "text/plain; charset=utf-8",
            if (ua.contains("v2ray", true)) Base64.getUrlEncoder().encodeToString(text.toByteArray()) else text)
    }

    private fun placeholder(name: String) =
        "vless://00000000-0000-0000-0000-000000000000@0.0.0.0:1?security=none&type=tcp#" + enc(name)

    private fun link(n: Node, s: Sub): String = when (n.proto) {
        "vless-reality" -> "vless://${s.uuid}@${n.host}:${n.port}?encryption=none&flow=xtls-rprx-vision&security=reality" +
            "&sni=www.${n.host}&fp=chrome&pbk=${hash(n.host).take(43)}&sid=${hash(s.uuid).take(8)}&type=tcp#" + enc(n.name)
        "vless-ws" -> "vless://${s.uuid}@${n.host}:${n.port}?encryption=none&security=tls&sni=${n.host}&type=ws&path=%2Fws&host=${n.host}#" + enc(n.name)
        "trojan" -> "trojan://${s.uuid}@${n.host}:${n.port}?security=tls&sni=${n.host}&type=tcp#" + enc(n.name)
        else -> "ss://" + Base64.getUrlEncoder().withoutPadding().encodeToString("chacha20-ietf-poly1305:${s.uuid}".toByteArray()) +
            "@${n.host}:${n.port}#" + enc(n.name)
    }

    // === Страницы внешних служб (почта, бот, OAuth, оплата) ===

    private fun page(ex: HttpExchange, path: String, q: Map<String, String>) {
        val st = store
        val seg = path.trim('/').split("/")
        synchronized(st) {
            when {
                // Ссылка из письма: подтверждение почты.
                path == "/__mail/verify" -> {
                    val a = st.mailTokens[q["token"]]?.takeIf { it.first == "verify" }?.second
                        ?: return html(ex, 404, "Ссылка устарела или неверна.")
                    a.emailVerified = true; st.mailTokens.remove(q["token"])
                    return html(ex, 200, "Почта ${a.email} подтверждена. Вернитесь в приложение garsatro и войдите.")
                }
                // Ссылка из письма: новый пароль (форма шлёт его сюда же параметром password).
                path == "/__mail/reset" -> {
                    val t = q["token"] ?: ""
                    val a = st.mailTokens[t]?.takeIf { it.first == "reset" }?.second
                        ?: return html(ex, 404, "Ссылка устарела или неверна.")
                    val p = q["password"] ?: return html(ex, 200, "<form>Новый пароль: <input type=hidden name=token value=$t>" +
                        "<input name=password type=password><button>Сохранить</button></form>")
                    if (p.length < 8) return html(ex, 400, "Пароль должен быть не короче 8 символов.")
                    a.passwordHash = hash(p); a.emailVerified = true; st.mailTokens.remove(t)
                    st.sessions.filter { it.account === a && it.ended == null }.forEach { it.ended = Instant.now() }
                    return html(ex, 200, "Пароль изменён. Войдите в приложении garsatro с новым паролем.")
                }
                // Бот Telegram: открытая ссылка подтверждает вход по deeplink.
                path == "/__tg/start" -> {
                    val d = st.deeplinks[q["token"]]?.takeIf { it.until.isAfter(Instant.now()) }
                        ?: return html(ex, 404, "Вход устарел. Начните заново в приложении.")
                    val tgId = q["telegram_id"]?.toLongOrNull() ?: 100001L
                    val a = st.accounts.firstOrNull { it.telegramId == tgId } ?: Account(st.next(), null).also {
                        it.telegramId = tgId; it.username = q["username"] ?: "tg$tgId"; it.firstName = q["first_name"]
                        st.accounts.add(it)
                    }
                    d.account = a
                    return html(ex, 200, "Вход подтверждён. Вернитесь в приложение garsatro.")
                }
                // Страница входа Яндекса / VK: «пользователь согласился» и браузер идёт на redirect_uri.
                seg.size == 3 && seg[0] == "__oauth" && seg[2] == "authorize" -> {
                    val o = st.oauth[q["state"]]?.takeIf { it.provider == seg[1] && it.until.isAfter(Instant.now()) }
                        ?: return html(ex, 400, "Неверный запрос входа.")
                    o.code = newToken(); o.identity = q["user"] ?: "${o.provider}-user-1"
                    return redirect(ex, (q["redirect_uri"] ?: "") + "?code=${o.code}&state=${o.state}")
                }
                // Страница сайта после провайдера: отдаёт код приложению по ссылке garsatro://oauth.
                path.trimEnd('/') == "/__oauth/return" -> {
                    val back = "garsatro://oauth?" + listOf("code", "state", "error").mapNotNull { k -> q[k]?.let { "$k=${enc(it)}" } }.joinToString("&")
                    if (q["code"] == null && q["error"] == null) return html(ex, 200, "Возврат в приложение garsatro: $back")
                    return redirect(ex, back)
                }
                // Платёжная страница: оплата здесь не подключена, платёж остаётся неоплаченным.
                seg.size == 2 && seg[0] == "__pay" -> {
                    val p = st.payments[seg[1].toLongOrNull()] ?: return html(ex, 404, "Платёж не найден.")
                    return html(ex, 200, "Платёж №${p.id} на ${p.amount / 100}.${"%02d".format(p.amount % 100)} ₽ " +
                        (if (p.paid) "оплачен." else "ждёт оплаты. Платёжная система в этой сборке не подключена."))
                }
                // Документы сайта (ссылки согласия при регистрации): по якорю на документ — offer, privacy, rules.
                path.trimEnd('/') == "/docs" -> return html(ex, 200, st.legal.entries.joinToString("") { (k, text) ->
                    "<section id=${listOf("offer", "privacy", "rules").first { it in k }}>$text</section>"
                })
                seg.size == 2 && seg[0] == "gift" ->
                    return html(ex, 200, "Подарочный код ${seg[1]}: активируйте его в приложении garsatro, раздел «Подарки».")
                else -> return html(ex, 404, "Not Found")
            }
        }
    }

    // === Помощники HTTP ===

    private fun params(q: String?): Map<String, String> = (q ?: "").split("&").filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

    private fun json(ex: HttpExchange, status: Int, o: Any) = send(ex, status, "application/json; charset=utf-8", o.toString())

    private fun html(ex: HttpExchange, status: Int, text: String) = send(ex, status, "text/html; charset=utf-8",
        "<!doctype html><html><head><meta charset=utf-8><title>Garsatro</title></head><body>$text</body></html>")

    private fun redirect(ex: HttpExchange, to: String) {
        ex.responseHeaders.add("Location", to)
        send(ex, 302, "text/html; charset=utf-8", "<a href=\"$to\">garsatro</a>")
    }

    private fun send(ex: HttpExchange, status: Int, type: String, text: String) = send(ex, status, type, text.toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val UPDATE_CODE = 24
        const val UPDATE_NAME = "1.0.23"
        fun enc(s: String): String = java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        /** Runs the stand-in on its own (the launcher may start it in-process instead). */
        @JvmStatic fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toIntOrNull() ?: 443
            CabinetServer().start(port)
            println("cabinet stand-in on https://127.0.0.1:$port, mail log ${File(System.getProperty("cabinet.mail.log", "target/cabinet-mail.log")).absolutePath}")
            Thread.currentThread().join()
        }
    }
}
