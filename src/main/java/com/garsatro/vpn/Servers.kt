/*
 * Downloads a subscription, turns its body into Server entries and keeps the result in the
 * "servers" shared preferences. fetch sends the request with device headers on the IO dispatcher,
 * then sorts the response into device-cap, placeholder, HTTP-error or real server lists. parse
 * sends JSON configs to parseJson, which uses members for balancer configs, and sends share links
 * to parseLink and parseSs. Every parse path and load finish with link, which attaches spares to
 * the auto servers. The counter gen is shared by fetch, forget and clear: a fetch saves only if
 * gen has not moved since the fetch started, and it checks this under a lock on gen.
 */
package com.garsatro.vpn

import android.net.Uri
import android.provider.Settings
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** Loads, parses and stores the subscription's servers. */
object Servers {
    /**
     * The ApiError code fetch throws when the response shows the device cap, kept negative so it
     * can't clash with an HTTP status passed as a code.
     */
    const val NO_PLACE = -403   // device cap reached

    /**
     * The platform's per-device ANDROID_ID is sent as the x-hwid header, with "unknown" used when
     * the setting returns null.
     */
    fun hwid(ctx: android.content.Context): String = Settings.Secure.getString(
        ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    /**
     * Mutates the given Servers in place and returns the same list. Every autoLte server gets the
     * same spare list. Servers that are also autoLte are left out of it, so no auto server gets
     * itself as a spare. With no whitelist servers, spare becomes an empty list.
     */
    private fun link(l: List<Server>): List<Server> {
        // auto servers get the whitelist servers as spares
        val spare = l.filter { it.whitelist && !it.autoLte }
        for (s in l) if (s.autoLte) s.spare = spare
        return l
    }

    /** Bumped to cancel loads in flight: a fetch that started before it doesn't save. */
    val gen = java.util.concurrent.atomic.AtomicInteger()
    /**
     * Thrown at the save check when gen moved while the fetch was running.
     */
    const val STALE = -499
    fun cancelLoads() { gen.incrementAndGet() }

    /** The panel says the device cap is reached, in whatever language it answers in. */
    val LIMIT = Regex("hwid|device.?limit|лимит устройств|limit (of devices )?reached|limit of devices|превышен",
        RegexOption.IGNORE_CASE)

    /** True if these look like the panel's device-limit placeholder rather than real servers. */
    private fun stub(l: List<Server>): Boolean {
        // An empty list is not a placeholder; fetch reports it separately as having no servers.
        if (l.isEmpty()) return false
        return l.all { s ->
            val ss = s.outbound.optJSONObject("settings")
            val v = ss?.optJSONArray("vnext") ?: ss?.optJSONArray("servers")
            val a = v?.optJSONObject(0) ?: ss
            val addr = a?.let { str(it, "address") } ?: ""
            val port = a?.optInt("port") ?: 0
            addr.isEmpty() || addr == "0.0.0.0" || addr == "localhost" || addr.startsWith("127.") || port <= 1
        }
    }

    suspend fun fetch(ctx: android.content.Context, url: String): List<Server> =
        withContext(Dispatchers.IO) {
            // url throws on a malformed address, and runCatching turns that into an ApiError with
            // code 0.
            val req = runCatching { Request.Builder().url(url) }.getOrNull()
                ?: throw ApiError(0, "Ссылка не подходит. Скопируйте её из бота целиком.")
            val builder = req
                .header("User-Agent", "v2rayNG/1.10.5")
                .header("x-hwid", hwid(ctx))
                .header("x-device-os", "Android")
                .header("x-ver-os", android.os.Build.VERSION.RELEASE)
                .header("x-device-model", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim())
            // Read before the network call, so a cancel that comes during the download is caught
            // at the save check.
            val started = gen.get()
            // execute blocks, which is fine on the IO dispatcher, and use closes the response. The
            // body is read even for error statuses so their text can be searched for limit
            // wording.
            val body = http.newCall(builder.build()).execute().use { r ->
                val text = r.body?.string() ?: ""
                // a response can be 200 and still be the panel's limit placeholder
                val parsed = if (r.isSuccessful) runCatching { parse(text) }.getOrElse { emptyList() } else emptyList()
                val placeholder = stub(parsed)
                // match the panel's wording in headers too
                val heads = r.headers.filter { !it.first.equals("x-hwid-active", true)
                    && !it.first.equals("x-hwid-not-supported", true)
                    && !it.first.equals("x-hwid-max-devices-reached", true) }.joinToString(" ") { "${it.first}: ${it.second}" }
                // With nothing parsed, the first 2000 characters of the raw body are searched;
                // otherwise the server names are, since a placeholder carries its message in a
                // name.
                val sample = if (parsed.isEmpty()) text.take(2000) else parsed.joinToString(" ") { it.name }
                // && binds tighter than ||, so wording is checked only when nothing parsed or the
                // list is a placeholder; a list of real servers can't trip the regex.
                val hit = r.header("x-hwid-max-devices-reached").equals("true", true)
                    || (parsed.isEmpty() || placeholder) && LIMIT.containsMatchIn("$sample $heads")
                if (hit)
                    throw ApiError(NO_PLACE, "Все места в этой подписке заняты. Освободите место или попросите об этом владельца.")
                // A placeholder without limit wording shows its first server name, passed through
                // plain, falling back to the no-servers message when that is empty.
                if (placeholder) throw ApiError(0,
                    plain(parsed.first().name).ifEmpty { "В подписке нет серверов. Проверьте срок подписки." })
                // This runs after the limit checks, so a 403 whose body has limit wording becomes
                // NO_PLACE, not 403.
                if (!r.isSuccessful) throw ApiError(r.code, when (r.code) {
                    404 -> "Подписка не найдена. Возможно, ключ перевыпустили."
                    403 -> "Доступ к подписке закрыт"
                    else -> "Не удалось загрузить серверы (${r.code})"
                })
                text
            }
            // Only successful responses get here. A body that fails to parse, or parses to
            // nothing, ends as the no-servers error.
            val parsed = runCatching { parse(body) }.getOrElse { emptyList() }
            if (parsed.isEmpty())
                throw ApiError(0, "В подписке нет серверов. Проверьте срок подписки.")
            // held across check and save so a cancel can't land between them
            synchronized(gen) {
                // For example, started is 3 and forget raises gen to 4 mid-download: STALE is
                // thrown and nothing is saved.
                if (started != gen.get()) throw ApiError(STALE, "Ключ сменился, пока загружались серверы")
                save(ctx, url, parsed)
            }
            parsed
        }

    /**
     * JSON is tried first. Text with no "://" is tried as base64, URL-safe or standard, and kept as
     * it is if decoding fails. Decoded text starting with "[" is JSON; otherwise each line goes through
     * parseLink. distinctBy keeps the first Server for each duplicate id.
     */
    fun parse(t: String): List<Server> {
        val plain = t.trim()
        // JSON config array or object, or a list of links, possibly base64-encoded
        if (plain.startsWith("[") || plain.startsWith("{"))
            return parseJson(plain).distinctBy { it.id }.let(::link)
        val jsonText = when {
            !plain.contains("://") -> runCatching { String(Base64.decode(plain.replace('+', '-').replace('/', '_'), Base64.URL_SAFE)) }.getOrNull() ?: plain
            else -> plain
        }
        if (jsonText.trim().startsWith("["))
            return parseJson(jsonText.trim()).distinctBy { it.id }.let(::link)
        // Lines that parseLink rejects with null or with an exception are dropped.
        val lines = jsonText.lines().mapNotNull { runCatching { parseLink(it.trim()) }.getOrNull() }
        return lines.distinctBy { it.id }.let(::link)
    }

    /** Balancer members: non-service outbounds whose tag starts with a balancer selector. */
    private fun members(c: JSONObject, obs: org.json.JSONArray): List<org.json.JSONObject> {
        // With no routing.balancers, parseJson falls back to picking a single proxy outbound.
        val bals = c.optJSONObject("routing")?.optJSONArray("balancers") ?: return emptyList()
        // Selectors act as tag prefixes: a selector "proxy-" picks outbounds tagged "proxy-1" and
        // "proxy-2".
        val selectors = (0 until bals.length()).mapNotNull { bals.optJSONObject(it)?.optJSONArray("selector") }
            .flatMap { s -> (0 until s.length()).map { s.optString(it) } }.filter { it.isNotEmpty() }
        return (0 until obs.length()).mapNotNull { obs.optJSONObject(it) }
            .filter { it.optString("protocol") !in listOf("freedom", "blackhole", "dns", "loopback") }
            .filter { ob -> selectors.any { ob.optString("tag").startsWith(it) } }
            .onEach { it.put("tag", "proxy") }
    }

    private fun parseJson(t: String): List<Server> {
        // A single object is wrapped into a one-element array. Configs without outbounds are
        // skipped, and unnamed ones are numbered from 1 by their array position.
        val arr = if (t.startsWith("[")) org.json.JSONArray(t) else org.json.JSONArray().put(org.json.JSONObject(t))
        val out = mutableListOf<Server>()
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val obs = c.optJSONArray("outbounds") ?: continue
            members(c, obs).let { mem ->
                if (mem.isNotEmpty()) {
                    val name = c.optString("remarks").ifEmpty { "Сервер ${i + 1}" }
                    // The first member becomes the main outbound and the rest go into more.
                    out.add(Server(name, mem[0], mem.drop(1)))
                } else {
                    for (j in 0 until obs.length()) {
                        val ob = obs.optJSONObject(j) ?: continue
                        val tag = ob.optString("tag")
                        // the outbound tagged proxy, or the first one if it isn't a service outbound
                        val proxy = tag == "proxy" || (j == 0 && ob.optString("protocol") !in
                            listOf("freedom", "blackhole", "dns"))
                        if (!proxy) continue
                        ob.put("tag", "proxy")
                        val name = c.optString("remarks").ifEmpty { "Сервер ${i + 1}" }
                        out.add(Server(name, ob))
                        // Only one Server is made for each config.
                        break
                    }
                }
            }
        }
        return out
    }

    fun parseLink(link: String): Server? {
        if (link.isEmpty()) return null
        // Only vless, trojan and ss are accepted; any other scheme gives null.
        val scheme = link.substringBefore("://").lowercase()
        if (scheme !in listOf("vless", "trojan", "ss")) return null
        // The name comes from the URL-decoded fragment, and the fragment is cut off before the
        // body is parsed.
        val name = Uri.decode(link.substringAfter("#", "")).ifEmpty { "Сервер" }
        val body = link.substringBefore("#")
        if (scheme == "ss") return parseSs(body, name)
        val u = Uri.parse(body)
        fun q(k: String) = u.getQueryParameter(k)?.takeIf { it.isNotEmpty() }
        // The user part is the vless id or the trojan password; a link without a user part or a
        // host gives null.
        val user = u.encodedUserInfo?.let(Uri::decode) ?: return null
        val host = u.host ?: return null
        // Uri reports -1 when the link has no port, so 443 is used.
        val port = if (u.port > 0) u.port else 443
        val settings = if (scheme == "vless") JSONObject().put("vnext", JSONArray().put(
            JSONObject().put("address", host).put("port", port).put("users", JSONArray().put(
                JSONObject().put("id", user).put("encryption", q("encryption") ?: "none")
                    .apply { q("flow")?.let { put("flow", it) } }))))
        else JSONObject().put("servers", JSONArray().put(
            JSONObject().put("address", host).put("port", port).put("password", user)))
        val stream = JSONObject().apply {
            val net = q("type") ?: "tcp"; put("network", net)
            // When security is not given, trojan defaults to tls and vless to none.
            val sec = q("security") ?: if (scheme == "trojan") "tls" else "none"
            put("security", sec)
            when (sec) {
                "reality" -> put("realitySettings", JSONObject()
                    .put("serverName", q("sni") ?: "").put("fingerprint", q("fp") ?: "chrome")
                    .put("publicKey", q("pbk") ?: "").put("shortId", q("sid") ?: "")
                    .put("spiderX", q("spx") ?: ""))
                "tls" -> put("tlsSettings", JSONObject()
                    .put("serverName", q("sni") ?: q("host") ?: host).put("fingerprint", q("fp") ?: "chrome")
                    .put("allowInsecure", q("allowInsecure") == "1")
                    .apply { q("alpn")?.let { put("alpn", JSONArray(it.split(","))) } })
            }
            // Networks not listed here get no settings object; tcp gets a header only when
            // headerType is http.
            when (net) {
                "ws" -> put("wsSettings", JSONObject().put("path", q("path") ?: "/").put("host", q("host") ?: ""))
                "grpc" -> put("grpcSettings", JSONObject().put("serviceName", q("serviceName") ?: "")
                    .put("multiMode", q("mode") == "multi"))
                "httpupgrade" -> put("httpupgradeSettings", JSONObject().put("path", q("path") ?: "/").put("host", q("host") ?: ""))
                "tcp" -> if (q("headerType") == "http") put("tcpSettings", JSONObject().put("header", JSONObject().put("type", "http")))
                "xhttp", "splithttp" -> {
                    // splithttp is written out as xhttp.
                    put("network", "xhttp")
                    put("xhttpSettings", JSONObject().put("path", q("path") ?: "/").put("host", q("host") ?: "")
                        .put("mode", q("mode") ?: "auto").apply {
                            // an unparseable extra is skipped
                            q("extra")?.let { runCatching { put("extra", JSONObject(it)) } }
                        })
                }
            }
        }
        // mux is set, and disabled, only for vless outbounds.
        return Server(name, JSONObject()
            .put("tag", "proxy").put("protocol", scheme).put("settings", settings).put("streamSettings", stream)
            .apply { if (scheme == "vless") put("mux", JSONObject().put("enabled", false)) })
    }

    /**
     * Handles both ss forms: method:password@host:port, where the user part may be base64, and a
     * whole base64 blob that decodes to that shape. No streamSettings are produced.
     */
    private fun parseSs(body: String, name: String): Server? {
        val rest = body.substringAfter("://")
        val (userinfo, hostport) = if (rest.contains("@")) {
            // method:password may be base64 or plain
            val ui = Uri.decode(rest.substringBefore("@"))
            // If the user part doesn't decode as base64, it is used as plain text.
            val dec = runCatching { String(Base64.decode(ui, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)) }.getOrDefault(ui)
            // The query and path are cut off, leaving host:port.
            dec to rest.substringAfter("@").substringBefore("?").substringBefore("/")
        } else {
            // This decode is not wrapped, so bad base64 throws out of parseSs; parse drops such
            // lines through its runCatching.
            val dec = String(Base64.decode(rest, Base64.DEFAULT))
            // Splitting at the last "@" keeps a password that contains "@" in one piece.
            dec.substringBeforeLast("@") to dec.substringAfterLast("@")
        }
        // Only the first colon splits the two, so colons inside the password survive.
        val method = userinfo.substringBefore(":"); val pass = userinfo.substringAfter(":")
        // For example, "[::1]:8388" gives host ::1 and port 8388; a port that isn't numeric gives
        // null.
        val host = hostport.substringBeforeLast(":").trim('[', ']'); val p = hostport.substringAfterLast(":").toIntOrNull() ?: return null
        val settings = JSONObject().put("servers", JSONArray().put(
            JSONObject().put("address", host).put("port", p).put("method", method).put("password", pass)))
        return Server(name, JSONObject().put("tag", "proxy").put("protocol", "shadowsocks")
            .put("settings", settings))
    }

    private const val PREFS = "servers"

    /**
     * The url, the list and a timestamp go into one editor, so they are written together; apply
     * writes asynchronously.
     */
    fun save(ctx: android.content.Context, url: String, list: List<Server>) {
        val arr = JSONArray()
        // spare is not stored; load rebuilds it through link.
        for (s in list) arr.put(JSONObject().put("name", s.name).put("ob", s.outbound).apply {
            if (s.more.isNotEmpty()) put("more", JSONArray(s.more))
        })
        ctx.getSharedPreferences(PREFS, 0).edit()
            .putString("url", url).putString("list", arr.toString()).putLong("at", System.currentTimeMillis()).apply()
    }

    fun load(ctx: android.content.Context): List<Server> {
        // A missing or unparseable list gives an empty list.
        val s = ctx.getSharedPreferences(PREFS, 0).getString("list", null) ?: return emptyList()
        val arr = runCatching { JSONArray(s) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            val m = o.optJSONArray("more")
            Server(o.getString("name"), o.getJSONObject("ob"),
                (0 until (m?.length() ?: 0)).map { k -> m!!.getJSONObject(k) })
        }.let(::link)
    }

    /**
     * subUrl gives null and updatedAt gives 0 until save has run; selected gives an empty string
     * if nothing was chosen.
     */
    fun subUrl(ctx: android.content.Context) = ctx.getSharedPreferences(PREFS, 0).getString("url", null)
    fun updatedAt(ctx: android.content.Context) = ctx.getSharedPreferences(PREFS, 0).getLong("at", 0L)
    fun selected(ctx: android.content.Context) = ctx.getSharedPreferences(PREFS, 0).getString("sel", "") ?: ""
    fun select(ctx: android.content.Context, id: String) = ctx.getSharedPreferences(PREFS, 0).edit().putString("sel", id).apply()
    /**
     * Removes only the list and keeps the url, the selection and the manual link.
     */
    fun drop(ctx: android.content.Context) = ctx.getSharedPreferences(PREFS, 0).edit().remove("list").apply()
    /** Removes the saved list and subscription url, cancelling loads in flight. */
    fun forget(ctx: android.content.Context) = synchronized(gen) {
        // Raising gen inside the lock means a running fetch has either already saved or will see
        // the new gen and throw STALE.
        cancelLoads()
        ctx.getSharedPreferences(PREFS, 0).edit().remove("list").remove("url").apply()
    }
    fun clear(ctx: android.content.Context) = synchronized(gen) {
        cancelLoads()
        // Wipes every key, including sel and manual, which forget keeps.
        ctx.getSharedPreferences(PREFS, 0).edit().clear().apply()
    }
    /** A pasted connection link, kept apart from the subscription. */
    fun manual(ctx: android.content.Context) = ctx.getSharedPreferences(PREFS, 0).getString("manual", null)
    /**
     * The manual link is kept in the same preferences file, so clear removes it but forget does
     * not.
     */
    fun setManual(ctx: android.content.Context, key: String) =
        ctx.getSharedPreferences(PREFS, 0).edit().putString("manual", key).apply()
}
