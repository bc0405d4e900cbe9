/*
 * Holds the in-app channel for one-time login codes: Codes registers this phone with the cabinet
 * (its id, name and push token), asks the cabinet for a waiting code, keeps the code on screen in
 * shown and, while the app is not visible, as a notification whose copy action reaches CodeCopy.
 * A delivery test is a signal the cabinet sends down the same channel. The state lives in the
 * "codes" preferences.
 * Shows a modal dialog with a one-time login code whenever Codes.shown holds a value, and shows
 * nothing otherwise. The copy button passes the code to copySecret, then calls Codes.done and
 * shows a message through model.say. The other button only calls Codes.done. Tapping outside the
 * dialog does nothing, so it closes only through one of these two buttons.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

// Коды для входа через приложение: этот телефон получает код, которым входят на другом.
object Codes {
    private const val NID = 3010    // уведомление с кодом

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("codes", Context.MODE_PRIVATE)

    private val code = MutableStateFlow<LoginCode?>(null)
    /** Код, который сейчас показывает CodeDialog; null — диалога нет. */
    val shown: StateFlow<LoginCode?> = code

    /** Номер телефона в канале кодов: создаётся один раз и не меняется. */
    @Synchronized fun phoneId(ctx: Context): String =
        prefs(ctx).getString("id", null) ?: UUID.randomUUID().toString().replace("-", "")
            .also { prefs(ctx).edit().putString("id", it).commit() }

    /** Push-токен FCM; пустой — Google недоступен. */
    fun push(ctx: Context): String = prefs(ctx).getString("token", "") ?: ""

    /** Новый токен FCM: телефон перерегистрируется при следующей проверке. */
    fun token(ctx: Context, t: String) {
        if (t == push(ctx)) return
        prefs(ctx).edit().putString("token", t).remove("reg_at").apply()
    }

    /** Регистрирует телефон в кабинете (не чаще раза в 6 часов; force — сейчас). */
    suspend fun tick(ctx: Context, force: Boolean = false) {
        val api = Api(ctx)
        if (!api.loggedIn) return
        if (!force && System.currentTimeMillis() - prefs(ctx).getLong("reg_at", 0L) < 6 * 3600_000L) return
        api.call("POST", "/__2fa/app-on", JSONObject().put("id", phoneId(ctx))
            .put("name", Phone.name).put("token", push(ctx)))
        prefs(ctx).edit().putLong("reg_at", System.currentTimeMillis()).apply()
    }

    /** Один запрос к кабинету: ждущий код и сигнал проверки доставки. */
    suspend fun check(ctx: Context) {
        val api = Api(ctx)
        if (!api.loggedIn) return
        tick(ctx)
        val r = try { api.obj("POST", "/__2fa/app-poll", JSONObject().put("id", phoneId(ctx))) }
        catch (e: ApiError) {
            // Кабинет не знает телефон — зарегистрируемся заново при следующей проверке.
            if (e.status == 404) prefs(ctx).edit().remove("reg_at").apply()
            throw e
        }
        // Сигнал проверки дошёл: отмечаем и показываем уведомление.
        if (r.optBoolean("test")) {
            prefs(ctx).edit().putLong("test_ok", System.currentTimeMillis()).apply()
            Notifier.test(ctx)
        }
        // Свежий код, который ещё не закрывали; истёкшие не показываем.
        val now = System.currentTimeMillis() / 1000
        val done = closed(ctx)
        val got = r.optJSONArray("codes").objs()
            .map { LoginCode(it.str("id"), it.str("code"), it.str("from"), it.str("where"), it.optLong("until")) }
            .lastOrNull { it.code.isNotEmpty() && it.id !in done && (it.until == 0L || it.until >= now) } ?: return
        if (code.value?.id == got.id) return
        code.value = got
        // На экране код виден в диалоге; иначе — уведомлением.
        if (!Notifier.visible) post(ctx, got)
    }

    /** Подпись к коду: откуда входят. */
    fun about(c: LoginCode): String =
        listOf(c.from, c.where).filter { it.isNotBlank() }.joinToString(" · ").let { if (it.isEmpty()) "" else "Вход: $it" }

    private fun closed(ctx: Context): List<String> = strings(prefs(ctx).getString("done", null))

    /** Код показан и закрыт: больше его не показываем. */
    fun done(ctx: Context) {
        val c = code.value
        code.value = null
        ctx.getSystemService(NotificationManager::class.java).cancel(NID)
        if (c != null) prefs(ctx).edit().putString("done", JSONArray((closed(ctx) + c.id).takeLast(50)).toString()).apply()
    }

    /** Приложение ушло с экрана: незакрытый код остаётся в шторке. */
    fun left(ctx: Context) {
        val c = code.value ?: return
        if (c.until > 0 && c.until < System.currentTimeMillis() / 1000) return
        post(ctx, c)
    }

    /** Выход из аккаунта: код убираем, регистрацию и проверку забываем. */
    fun reset(ctx: Context) {
        code.value = null
        ctx.getSystemService(NotificationManager::class.java).cancel(NID)
        prefs(ctx).edit().remove("reg_at").remove("done").remove("test_at").remove("test_ok").apply()
    }

    /** Проверка доставки: null — кабинет принял, иначе — причина. */
    suspend fun test(ctx: Context): String? {
        val api = Api(ctx)
        if (!api.loggedIn) return "Войдите в аккаунт"
        tick(ctx, true)
        // Отметка — до запроса: сигнал может прийти раньше ответа.
        prefs(ctx).edit().putLong("test_at", System.currentTimeMillis()).remove("test_ok").commit()
        try { api.call("POST", "/__2fa/app-test", JSONObject().put("id", phoneId(ctx))) }
        catch (e: Exception) { prefs(ctx).edit().remove("test_at").apply(); throw e }
        return null
    }

    /** (начало проверки, когда пришёл сигнал; 0 — не пришёл), оба в мс. */
    fun testState(ctx: Context): Pair<Long, Long> =
        prefs(ctx).getLong("test_at", 0L) to prefs(ctx).getLong("test_ok", 0L)

    private fun post(ctx: Context, c: LoginCode) {
        if (!Notifier.canPost(ctx)) return
        Notifier.channels(ctx)
        val copy = PendingIntent.getBroadcast(ctx, NID,
            Intent(ctx, CodeCopy::class.java).putExtra("code", c.code),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val open = PendingIntent.getActivity(ctx, NID,
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val text = about(c).ifEmpty { "Никому не говорите код" }
        ctx.getSystemService(NotificationManager::class.java).notify(NID,
            Notification.Builder(ctx, Notifier.CODES)
                .setSmallIcon(R.drawable.ic_tile)
                .setContentTitle("Код для входа: ${c.code}")
                .setContentText(text)
                .setContentIntent(open).setAutoCancel(true)
                .addAction(Notification.Action.Builder(null, "Скопировать", copy).build())
                .build())
    }
}

/* ---------- диалог входа по разовому коду ----- */

@Composable
fun CodeDialog(model: AppModel) {
    // collectAsState redraws the dialog whenever Codes.shown changes; a null value returns early,
    // so the dialog disappears once the code is cleared.
    val code = Codes.shown.collectAsState().value ?: return
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = { /* с кодом не выходим тапом мимо */ },
        confirmButton = {
            TextButton(onClick = {
                copySecret(ctx, code.code)
                Codes.done(ctx)
                model.say("Код скопирован")
            }) { GradText("Скопировать", body(15, FontWeight.Bold)) }
        },
        dismissButton = {
            TextButton(onClick = { Codes.done(ctx) }) {
                Text("Готово",
                    style = body(14, FontWeight.Bold, C.text2))
            }
        },
        title = {
            Text("Код для входа",
                style = body(17, FontWeight.ExtraBold))
        },
        containerColor = C.bg2,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Puts a space after the third character for readability, so "123456" becomes "123
                // 456"; a code of three characters or fewer just gets a trailing space.
                val pretty = code.code.take(3) + " " + code.code.drop(3)
                Box(Modifier.fillMaxWidth().gradCard(16.dp)
                        .padding(horizontal = 8.dp, vertical = 14.dp)) {
                    // maxLines = 1 keeps the grouped code on a single line.
                    Text(pretty, Modifier.fillMaxWidth().fit(),
                        maxLines = 1,
                        style = display(30, FontWeight.ExtraBold, C.cyan)
                            .copy(letterSpacing = 2.sp,
                                  textAlign = androidx.compose.ui.text.style.TextAlign.Center))
                }
                // When Codes.about returns an empty string, the extra caption line is left out.
                val title = Codes.about(code)
                if (title.isNotEmpty())
                    Text(title, style = body(14, FontWeight.Bold))
                Text("Входите не вы? Никому не говорите код и смените пароль "
                        + "в разделе «Безопасность».",
                    style = body(13, FontWeight.Medium, C.text2))
            }
        },
    )
}
