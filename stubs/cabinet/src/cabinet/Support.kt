/*
 * Stand-in for the cabinet backend's support and content part, which can't be had here: tickets
 * (list, one, new, messages, close) with file uploads, the quick help (/__ai/…: a stand-in that
 * answers from the FAQ and hands over to a person when the FAQ has nothing), FAQ and legal
 * documents, news, banners, and the app's heartbeat /__app/ping that hands out news as pushes
 * (with an FCM block) and keeps the phone's received reports, so each goes out once. Support
 * answers come only from a person, that is Store.supportReply.
 */
package cabinet

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Adds support, content and ping routes through on(). Each handler reads the request via Call
 * members and answers with JSON built by msgJson, ticketJson and articleJson, or throws Fail.
 * Routes on one ticket go through ticket(), so another account's ticket gives the same 404 as a
 * missing one. Attachments must name a file_id that media/upload put in st.media, after parts()
 * split the raw multipart body. Quick help scores FAQ entries by shared five-letter stems, with
 * question stems counting double, and hands over to a person when the best score is below 2 or
 * when the user asks for one. Ping returns only news whose push id the installation has not yet
 * reported as got.
 */
private fun msgJson(m: TicketMessage) = JSONObject().put("id", m.id).put("message_text", m.text).put("is_from_admin", m.admin)
    .put("created_at", iso(m.at)).put("media_items", m.media ?: JSONArray())
    .put("media_type", m.media?.optJSONObject(0)?.optString("type") ?: JSONObject.NULL)

private fun ticketJson(t: Ticket, full: Boolean) = JSONObject().put("id", t.id).put("title", t.title).put("status", t.status)
    .put("created_at", iso(t.created)).put("updated_at", iso(t.updated)).put("is_reply_blocked", t.status == "closed")
    .put("last_message", t.messages.lastOrNull()?.let(::msgJson) ?: JSONObject.NULL)
    .apply { if (full) put("messages", JSONArray(t.messages.map(::msgJson))) }

private fun articleJson(a: Article) = JSONObject().put("slug", a.slug).put("title", a.title).put("excerpt", a.excerpt)
    .put("category", a.category).put("published_at", iso(a.published)).put("content", a.content)
    .put("featured_image_url", "$SITE/img/${a.slug}.png")

private fun plain(html: String) = html.replace(Regex("<[^>]+>"), "").trim()

/** Word stems of a text (first five letters of each word of four and more), for matching it to the FAQ. */
private fun stems(s: String) = Regex("\\p{L}{4,}").findAll(s.lowercase()).map { it.value.take(5) }.toSet()

/** Checks the attachments a message carries: each must be a file uploaded before. */
private fun Call.media(): JSONArray? {
    val items = body.optJSONArray("media_items") ?: return null
    for (i in 0 until items.length()) {
        val id = items.optJSONObject(i)?.optString("file_id") ?: ""
        if (id !in st.media) throw Fail(400, "Вложение не найдено. Загрузите файл ещё раз")
    }
    return items.takeIf { it.length() > 0 }
}

private fun Call.ticket(id: Long?): Ticket = st.tickets[id]?.takeIf { it.account === me } ?: throw Fail(404, "Обращение не найдено")

/** The parts of a multipart/form-data body: name → (file name, content type, bytes). */
private fun Call.parts(): Map<String, Triple<String?, String?, ByteArray>> {
    val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
    val boundary = ("--" + type.substringAfter("boundary=", "").trim('"')).toByteArray(Charsets.ISO_8859_1)
    if (boundary.size <= 2) throw Fail(400, "Нужен multipart/form-data")
    val out = HashMap<String, Triple<String?, String?, ByteArray>>()
    fun find(from: Int, what: ByteArray): Int {
        outer@ for (i in from..raw.size - what.size) { for (j in what.indices) if (raw[i + j] != what[j]) continue@outer; return i }
        return -1
    }
    var at = find(0, boundary)
    while (at >= 0) {
        val start = at + boundary.size + 2
        val next = find(start, boundary)
        if (next < 0) break
        val head = find(start, "\r\n\r\n".toByteArray())
        if (head in start until next) {
            val headers = String(raw, start, head - start, Charsets.UTF_8)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            val file = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            val ctype = Regex("(?i)content-type:\\s*(\\S+)").find(headers)?.groupValues?.get(1)
            if (name != null) out[name] = Triple(file, ctype, raw.copyOfRange(head + 4, (next - 2).coerceAtLeast(head + 4)))
        }
        at = next
    }
    return out
}

fun support(srv: CabinetServer) = with(srv) {
    // === Справка и документы ===

    on("GET", "info/faq") {
        JSONArray(st.faq.mapIndexed { i, (q, a, order) -> JSONObject().put("id", i + 1).put("title", q).put("content", a).put("order", order) })
    }
    on("GET", "info/*") {
        val text = st.legal[arg(1)] ?: throw Fail(404, "Документ не найден")
        JSONObject().put("title", plain(text.substringBefore("</h2>"))).put("content", text).put("language", "ru")
    }
    on("GET", "news") {
        val n = (query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        JSONObject().put("items", JSONArray(st.news.sortedByDescending { it.published }.take(n).map(::articleJson))).put("total", st.news.size)
    }
    on("GET", "news/*") { articleJson(st.news.firstOrNull { it.slug == arg(1) } ?: throw Fail(404, "Новость не найдена")) }
    // Баннеры — действующие скидочные промокоды каталога.
    on("GET", "__banners") {
        val now = Instant.now()
        JSONObject().put("banners", JSONArray(st.promos.filter { it.kind == "discount" && it.enabled && (it.until == null || it.until.isAfter(now)) && (it.from == null || it.from.isBefore(now)) }.map { p ->
            JSONObject().put("id", "promo-${p.code.lowercase()}").put("color", "green").put("title", "Скидка ${p.percent}%")
                .put("text", "Промокод ${p.code}" + (p.periods?.let { " на " + it.joinToString(" или ") { d -> "${d / 30} мес." } } ?: ""))
                .put("button", "Подробнее").put("url", "https://vpn-site.example/promo/${p.code}")
        }))
    }

    // === Обращения ===

    on("GET", "tickets") {
        val per = (query["per_page"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val mine = st.tickets.values.filter { it.account === me }.sortedByDescending { it.updated }
        JSONObject().put("items", JSONArray(mine.take(per).map { ticketJson(it, false) })).put("total", mine.size)
    }
    on("GET", "tickets/*") { ticketJson(ticket(arg(1).toLongOrNull()), true) }
    on("POST", "tickets") {
        val title = s("title"); val media = media()
        if (title.isEmpty()) throw Fail(400, "Укажите тему обращения")
        if (s("message").isEmpty() && media == null) throw Fail(400, "Напишите сообщение")
        val t = Ticket(st.next(), me, title.take(255)).also { st.tickets[it.id] = it }
        t.messages.add(TicketMessage(st.next(), s("message"), false, media))
        ticketJson(t, true)
    }
    on("POST", "tickets/*/messages") {
        val t = ticket(arg(1).toLongOrNull()); val media = media()
        if (t.status == "closed") throw Fail(400, "Обращение закрыто. Создайте новое")
        if (s("message").isEmpty() && media == null) throw Fail(400, "Напишите сообщение")
        val m = TicketMessage(st.next(), s("message"), false, media)
        t.messages.add(m); t.status = "open"; t.updated = m.at
        JSONObject().put("success", true).put("message", msgJson(m))
    }
    on("POST", "__ticket/close") {
        val t = ticket(body.optLong("ticket_id"))
        t.status = "closed"; t.updated = Instant.now(); null
    }
    on("POST", "media/upload") {
        me
        val p = parts()
        val (name, type, bytes) = p["file"] ?: throw Fail(400, "Нет файла")
        if (bytes.isEmpty()) throw Fail(400, "Файл пустой")
        if (bytes.size > 20_000_000) throw Fail(413, "Файл больше 20 МБ")
        val id = "file_" + newToken(16)
        st.media[id] = (type ?: "application/octet-stream") to bytes
        val kind = p["media_type"]?.third?.let { String(it) }?.ifEmpty { null }
            ?: if (type?.startsWith("image") == true) "photo" else if (type?.startsWith("video") == true) "video" else "document"
        JSONObject().put("file_id", id).put("media_type", kind).put("file_name", name ?: "").put("size", bytes.size)
    }

    // === Быстрая помощь: ответ из справки, иначе — к человеку ===

    on("GET", "__ai/status") { me; JSONObject().put("enabled", true) }
    on("POST", "__ai/ask") {
        me
        val msgs = body.optJSONArray("messages") ?: JSONArray()
        val last = (0 until msgs.length()).mapNotNull { msgs.optJSONObject(it) }.lastOrNull { it.optString("role") == "user" }?.optString("text") ?: ""
        if (last.isBlank()) throw Fail(400, "Напишите вопрос")
        val words = stems(last + " " + s("context"))
        val best = st.faq.map { it to (stems(it.first).intersect(words).size * 2 + stems(it.second).intersect(words).size) }.maxByOrNull { it.second }
        val human = Regex("оператор|человек|сотрудник|живой", RegexOption.IGNORE_CASE).containsMatchIn(last)
        if (human || best == null || best.second < 2)
            JSONObject().put("answer", "В справке нет ответа на этот вопрос. Напишите обращение, и специалист поддержки ответит.").put("need_human", true)
        else JSONObject().put("answer", plain(best.first.second)).put("need_human", false)
    }

    // === Пульс приложения: push-сообщения и отчёты о них ===

    on("POST", "__app/ping") {
        val id = s("id").ifEmpty { throw Fail(400, "Нет id") }
        val inst = st.installs.getOrPut(id) { Installation(id) }
        fun list(k: String) = body.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
        inst.got.addAll(list("got"))
        val pushes = st.news.filter { "news-${it.slug}" !in inst.got }.map { a ->
            JSONObject().put("id", "news-${a.slug}").put("title", a.title).put("text", a.excerpt).put("open", "news")
                .put("url", "").put("at", a.published.epochSecond).put("aud", "all").put("urgent", false)
        }
        JSONObject().put("ok", true).put("pushes", JSONArray(pushes)).put("fcm", JSONObject().put("project", "garsatro-stand-in")
            .put("app", "1:100000000001:android:0a1b2c3d4e5f").put("key", "stand-in-key").put("sender", "100000000001"))
    }
}
