/*
 * Keeps the inbox: the Inbox object holds the messages (copies of notifications and pushes) as a
 * StateFlow, newest first, and the ids noted per kind ("seen", "got", "open") that the heartbeat
 * reports, all in the "inbox" preferences beside Fcm's key, so they survive a restart.
 * strings reads such an id list back from its JSON text (Codes keeps its closed codes the same way).
 * Draws one inbox message as a row and holds two suspend helpers. Messages whose id is in fresh
 * get the gradCard style instead of glass. One helper shifts an Animatable by a delta without
 * dropping below zero. The other loops forever, calling Traffic.flush and then Traffic.week every
 * five seconds.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

// Входящие: записи в prefs "inbox" (там же ключ Fcm). Все функции синхронизированы.
object Inbox {
    private const val MAX = 100     // записей во входящих
    private const val IDS = 500     // id на каждый вид отметок

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("inbox", Context.MODE_PRIVATE)

    private val list = MutableStateFlow<List<Msg>>(emptyList())
    /** Записи, новые сверху; экран и колокольчик собирают этот поток. */
    val items: StateFlow<List<Msg>> = list
    @Volatile private var loaded = false

    @Synchronized fun load(ctx: Context) {
        // Нечитаемый список — пустые входящие.
        val arr = runCatching { JSONArray(prefs(ctx).getString("items", null) ?: "[]") }.getOrDefault(JSONArray())
        list.value = arr.objs().map {
            Msg(it.str("id"), it.str("title"), it.str("text"), it.str("open"), it.optLong("arg"),
                it.str("url"), it.optLong("at"), it.optBoolean("read"), it.optBoolean("local"))
        }
        loaded = true
    }

    // Фоновые проверки пишут сюда без экрана: сначала читаем сохранённое.
    private fun ready(ctx: Context): List<Msg> { if (!loaded) load(ctx); return list.value }

    private fun save(ctx: Context, l: List<Msg>) {
        list.value = l
        val arr = JSONArray()
        for (m in l) arr.put(JSONObject().put("id", m.id).put("title", m.title).put("text", m.text)
            .put("open", m.open).put("arg", m.arg).put("url", m.url).put("at", m.at)
            .put("read", m.read).put("local", m.local))
        prefs(ctx).edit().putString("items", arr.toString()).apply()
    }

    /** Добавляет запись; запись с тем же id заменяется. */
    @Synchronized fun add(ctx: Context, m: Msg) =
        save(ctx, (ready(ctx).filter { it.id != m.id } + m).sortedByDescending { it.at }.take(MAX))

    @Synchronized fun find(ctx: Context, id: String): Msg? = ready(ctx).find { it.id == id }

    @Synchronized fun remove(ctx: Context, id: String) = save(ctx, ready(ctx).filter { it.id != id })

    @Synchronized fun clear(ctx: Context) = save(ctx, emptyList())

    // Без изменений не пишем: экран зовёт readAll при каждом изменении списка.
    @Synchronized fun readAll(ctx: Context) {
        val l = ready(ctx)
        if (l.any { !it.read }) save(ctx, l.map { it.copy(read = true) })
    }

    /** При выходе из аккаунта убираем свои извещения; пуши остаются. */
    @Synchronized fun dropLocal(ctx: Context) = save(ctx, ready(ctx).filter { !it.local })

    private fun ids(ctx: Context, kind: String): List<String> = strings(prefs(ctx).getString("n_$kind", null))

    private fun putIds(ctx: Context, kind: String, l: List<String>) =
        prefs(ctx).edit().putString("n_$kind", JSONArray(l.takeLast(IDS)).toString()).apply()

    /** Отметить id пуша: "seen" — разобран, "got" — получен, "open" — открыт. */
    @Synchronized fun note(ctx: Context, kind: String, id: String) {
        val l = ids(ctx, kind)
        if (id !in l) putIds(ctx, kind, l + id)
    }

    @Synchronized fun seen(ctx: Context, id: String): Boolean = id in ids(ctx, "seen")

    /** Отметки вида kind, ещё не переданные серверу. */
    @Synchronized fun report(ctx: Context, kind: String): List<String> = ids(ctx, kind)

    /** Сервер принял эти отметки: убираем только их, новые ждут следующего раза. */
    @Synchronized fun reported(ctx: Context, kind: String, sent: List<String>) =
        putIds(ctx, kind, ids(ctx, kind) - sent.toSet())
}

@Composable
fun InboxItem(m: Msg, fresh: Set<String>, model: AppModel) {
    // Tapping is enabled only when the message has an open target or a URL, and the same flag
    // decides whether the trailing chevron shows, so the two always match.
    val tappable = m.open.isNotEmpty() || m.url.isNotEmpty()
    Row(
        Modifier.fillMaxWidth()
            .then(if (m.id in fresh) Modifier.gradCard(r = 20.dp) else Modifier.glass(20.dp))
            .clickable(enabled = tappable) { model.openMsg(m) }
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Non-local messages always get the bell icon. Local ones pick an icon by their open
        // target: "renew" and "buy" share one, and any other value, including empty, falls back to
        // Ic.info.
        Icon2(
            if (!m.local) Ic.bell else when (m.open) {
                "ticket" -> Ic.chat
                "cabinet" -> Ic.wallet
                "renew", "buy" -> Ic.calendar
                else -> Ic.info
            }, C.cyan, 20.dp
        )
        // weight(1f) gives the text column whatever width is left after the leading icon and the
        // optional chevron.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(m.title, style = body(15, FontWeight.ExtraBold))
            Text(m.text, style = body(13, FontWeight.Medium, C.text2))
            Text(agoText(m.at), style = body(11, FontWeight.Bold, C.muted))
        }
        if (tappable) Icon2(Ic.chevron, C.muted, 16.dp, Modifier.align(Alignment.CenterVertically))
    }
}

/**
 * Snaps without animating. A negative d is clamped at zero, so value 0.3 with d = -0.5 gives 0.
 */
internal suspend fun Animatable<Float, AnimationVector1D>.snapAnimatable(d: Float) {
    snapTo((value + d).coerceAtLeast(0f))
}

/**
 * This never returns by itself and ends only when the calling coroutine is cancelled, at delay.
 * Flush runs before each read so the state follows it.
 */
internal suspend fun pollWeekTraffic(ctx: Context, s: MutableState<List<Pair<LocalDate, Long>>>) {
    while (true) { Traffic.flush(ctx); s.value = Traffic.week(ctx); delay(5_000) }
}

/** Строки JSON-массива, сохранённого в prefs; нет записи или она испорчена — пустой список. */
internal fun strings(text: String?): List<String> =
    runCatching { JSONArray(text ?: "[]") }.getOrDefault(JSONArray())
        .let { a -> (0 until a.length()).map { a.optString(it) } }
