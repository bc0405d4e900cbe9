/*
 * The «Вход с кодом» card of the security screen. It loads the 2FA status (twoFaCardLoad), and
 * every change that needs a code runs in two steps: twofaStart sends a code for the action
 * (enable, disable, or channels when the set of channels changes while it is on), then
 * twoFaConfirmAndReload confirms it with the typed code and reloads the card. The login notices
 * by mail and Telegram switch at once (twoFaLoginNotifyMail / Tg). The small twoFaCard… functions
 * read and set the card's states for those helpers.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal fun twoFaCardAction(action: MutableState<String?>): String? = action.value
internal fun twoFaCardSetAction(action: MutableState<String?>, v: String?) { action.value = v }
internal fun twoFaCardCode(code: MutableState<String>): String = code.value
internal fun twoFaCardSetState(st: MutableState<TwoFa?>, v: TwoFa?) { st.value = v }

/** Статус входа по коду; выбранные каналы – как на сервере. */
internal suspend fun twoFaCardLoad(m: AppModel, st: MutableState<TwoFa?>, ch: MutableState<Set<String>>, err: MutableState<String>) {
    try {
        val s = m.cab.twofa()
        twoFaCardSetState(st, s)
        ch.value = s.channels.toSet()
        err.value = ""
    } catch (e: Exception) {
        err.value = e.api().message
    }
}

@Composable
fun TwoFaCard(m: AppModel) {
    val scope = rememberCoroutineScope()
    val st = remember { mutableStateOf<TwoFa?>(null) }
    val ch = remember { mutableStateOf<Set<String>>(emptySet()) }
    val err = remember { mutableStateOf("") }
    // Действие, ждущее кода, и что ответил сервер про отправку кода
    val action = remember { mutableStateOf<String?>(null) }
    val sent = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { twoFaCardLoad(m, st, ch, err) }

    // Одно действие за раз; ошибка – текстом в карточке
    fun go(block: suspend () -> Unit) = scope.cardAction(busy, err, block)
    fun start(a: String) = go {
        sent.value = m.cab.twofaStart(a, if (a == "disable") null else ch.value.toList())
        code.value = ""
        twoFaCardSetAction(action, a)
    }

    Column(
        Modifier.fillMaxWidth().glass(20.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon2(Ic.lock, C.cyan, 18.dp)
            Text("Вход с кодом", style = body(15, FontWeight.ExtraBold))
        }
        ErrorBox(err.value.ifEmpty { null })
        val s = st.value
        if (s == null) {
            if (err.value.isEmpty()) Spinner()
            return@Column
        }
        SwitchRow("Спрашивать код при входе", "После пароля придёт код: на почту, в Telegram или в приложение",
            s.enabled) { on -> if (action.value == null) start(if (on) "enable" else "disable") }

        // Каналы: почта, Telegram (если привязан), приложение на телефонах, где выполнен вход
        Text("Куда присылать код", style = body(13, FontWeight.Bold, C.muted))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((k, label) in listOf("email" to "Почта", "telegram" to "Telegram", "app" to "Приложение")) {
                if (k == "telegram" && !s.hasTg || k == "app" && s.phones.isNullOrEmpty()) continue
                Chip(label, k in ch.value) {
                    ch.value = if (k in ch.value) ch.value - k else ch.value + k
                }
            }
        }
        if (!s.phones.isNullOrEmpty()) {
            Text("Телефоны с приложением: ${s.phones.joinToString()}", style = body(12, FontWeight.Medium, C.muted))
        }
        if (s.enabled && action.value == null && ch.value.isNotEmpty() && ch.value != s.channels.toSet()) {
            GhostButton("Сохранить каналы", Modifier.fillMaxWidth(), 44.dp, C.cyan, loading = busy.value) { start("channels") }
        }

        if (action.value != null) {
            InfoBox(sent.value)
            Field(code.value, { code.value = it.filter(Char::isDigit).take(8) }, "Код", "123456")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GhostButton("Отмена", Modifier.weight(1f), 44.dp, C.text2) { twoFaCardSetAction(action, null) }
                GradButton("Подтвердить", Modifier.weight(1f), 44.dp, loading = busy.value, enabled = code.value.isNotEmpty()) {
                    go { twoFaConfirmAndReload(m, action, code, st, ch, err) }
                }
            }
        }

        SwitchRow("Письмо о новом входе", "Сообщим на ${s.email.ifEmpty { "почту" }}, когда кто-то войдёт", s.notifyMail) { v ->
            go { twoFaLoginNotifyMail(m, v, s, st) }
        }
        if (s.hasTg) SwitchRow("Сообщение в Telegram о входе", "Бот напишет о каждом новом входе", s.notifyTg) { v ->
            go { twoFaLoginNotifyTg(m, v, s, st) }
        }
    }
}
