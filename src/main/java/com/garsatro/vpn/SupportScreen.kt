/*
 * The support screen (SUPPORT) and the parts its body calls. SupportScreen holds the state of the
 * new-ticket form, the quick-help chat and the ticket list, and hands it to SupportScreenBoxContent
 * inside pull-to-refresh; while the screen is shown pollTickets keeps the list fresh. The quick help
 * asks cab.aiAsk when the assistant is on, otherwise it answers from the app's own questions (FAQ),
 * and callHuman carries the chat into the form. sendOnClick checks and sends the form through
 * sendTicket, and TicketRow is one row of the list.
 */
package com.garsatro.vpn

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Вопросы быстрой помощи — те же, что во вкладке «Вопросы» экрана помощи.
val FAQ get() = APP_FAQ

// Категории обращения; выбранная уходит первой строкой сообщения.
val CATEGORIES = listOf("Не подключается", "Медленно работает", "Оплата и подписка", "Устройства", "Вход в аккаунт", "Другое")

@Composable
fun SupportScreen(model: AppModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val showNew = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    val files = remember { mutableStateListOf<Attach>() }
    val cat = remember { mutableStateOf<String?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val chat = remember { mutableStateListOf<Pair<String, String>>() }
    val needHuman = remember { mutableStateOf(false) }
    // Список из кэша виден сразу, свежий приносит опрос.
    val tickets = remember { mutableStateOf(model.ticketsCache) }
    val ai = remember { mutableStateOf(false) }
    val asking = remember { mutableStateOf(false) }
    val showAllFaq = remember { mutableStateOf(false) }
    val q = remember { mutableStateOf("") }
    val noTickets = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { ai.value = model.cab.aiEnabled() }
    // Черновик от проверки VPN после неудачной починки: тема и текст в форму.
    LaunchedEffect(Unit) { model.supportDraft?.let { (t, s) -> title.value = t; text.value = s; showNew.value = true; model.supportDraft = null } }
    LaunchedEffect(Unit) { pollTickets(model, tickets, noTickets) }
    Background {
        Pull({ loadTickets(model, tickets) }) {
            SupportScreenBoxContent(
                model, context, showNew, title, text, files, cat, err, scope, sending, chat, needHuman, tickets, ai,
                asking, showAllFaq, q, noTickets,
            )(this)
        }
    }
}

/** Вопрос в быструю помощь: с ИИ отвечает cab.aiAsk, без него — ответ из FAQ, а дальше человек. */
fun ask(
    chat: SnapshotStateList<Pair<String, String>>,
    scope: CoroutineScope,
    asking: MutableState<Boolean>,
    q: MutableState<String>,
    ai: MutableState<Boolean>,
    needHuman: MutableState<Boolean>,
    m: AppModel,
    question: String,
) {
    val t = question.trim()
    if (t.isEmpty() || asking.value) return
    chat += "user" to t
    q.value = ""
    if (!ai.value) {
        chat += "assistant" to (FAQ.firstOrNull { it.q == t }?.a ?: "В справке ответа нет. Позовите человека, и поддержка ответит.")
        needHuman.value = true
        return
    }
    asking.value = true
    scope.launch {
        try {
            val (answer, human) = m.cab.aiAsk(chat.toList(), shortDevice(m))
            chat += "assistant" to answer
            needHuman.value = human
        } catch (e: Exception) {
            chat += "assistant" to e.human
            needHuman.value = true
        } finally {
            asking.value = false
        }
    }
}

/** «Позвать человека»: переписка быстрой помощи становится текстом нового обращения. */
fun callHuman(
    chat: SnapshotStateList<Pair<String, String>>,
    title: MutableState<String>,
    text: MutableState<String>,
    showNew: MutableState<Boolean>,
) {
    if (title.value.isBlank()) title.value = chat.firstOrNull { it.first == "user" }?.second.orEmpty().take(255)
    text.value = chat.joinToString("\n\n") { (role, t) -> (if (role == "user") "Я: " else "Помощник: ") + t }.take(3900)
    showNew.value = true
}

// Кнопка «Отправить» формы нового обращения.
fun sendOnClick(
    text: MutableState<String>,
    files: SnapshotStateList<Attach>,
    scope: CoroutineScope,
    cat: MutableState<String?>,
    title: MutableState<String>,
    showNew: MutableState<Boolean>,
    needHuman: MutableState<Boolean>,
    model: AppModel,
    chat: SnapshotStateList<Pair<String, String>>,
    tickets: MutableState<List<Ticket>?>,
    err: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    // isBlank treats whitespace-only input as empty. A title of three spaces stops here with a
    // local error, and no request is made.
    if (title.value.isBlank() || text.value.isBlank()) {
        err.value = "Заполните тему и сообщение"
        return
    }
    // The error is cleared and sending is set before the launch, so the button shows its loading
    // state for the whole request.
    err.value = null; sending.value = true
    scope.launch { sendTicket(model.ctx, model, files, chat, cat, text, title, showNew, needHuman, tickets, err, sending) }
}

/** Строка списка обращений: тема, последнее сообщение, статус и время. */
@Composable
fun TicketRow(t: Ticket, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(t.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = body(15, FontWeight.ExtraBold))
            t.last?.let {
                Text(
                    (if (it.admin) "Поддержка: " else "Вы: ") + it.text.ifEmpty { "вложение" },
                    maxLines = 1, overflow = TextOverflow.Ellipsis, style = body(12, FontWeight.Medium, C.muted),
                )
            }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Tag(ticketStatusText(t.status), when (t.status) { "answered" -> C.ok; "pending" -> C.warn; "closed" -> C.muted; else -> C.cyan })
            Text(t.updated, style = body(11, FontWeight.Medium, C.muted))
        }
    }
}
