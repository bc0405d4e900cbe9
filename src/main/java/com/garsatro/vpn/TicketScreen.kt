/*
 * The chat of one ticket (TICKET), the one model.ticketId names. Its messages are drawn as bubbles
 * (TicketItemContent) in a list that follows the newest one; pollTicket reloads the ticket while the
 * screen is shown, so support's answer arrives by itself. Below the chat the user replies with text
 * and attachments (sendTicketReply); an open ticket can be closed from the header (closeTicket), and
 * a ticket whose replies are blocked says so instead of offering the reply field.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun TicketScreen(m: AppModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val id = m.ticketId
    val t = remember(id) { mutableStateOf<Ticket?>(null) }
    val err = remember(id) { mutableStateOf<String?>(null) }
    val msg = remember(id) { mutableStateOf("") }
    val files = remember(id) { mutableStateListOf<Attach>() }
    val sending = remember { mutableStateOf(false) }
    val list = rememberLazyListState()
    // Опрос ответа поддержки, пока экран открыт.
    LaunchedEffect(id) { pollTicket(m, id, t, err, ctx) }
    val msgs = t.value?.messages.orEmpty()
    // Новое сообщение — прокрутка к нему.
    LaunchedEffect(msgs.size) { if (msgs.isNotEmpty()) list.scrollToItem(msgs.lastIndex) }

    Background {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().imePadding()
                .padding(horizontal = 20.dp).padding(top = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val tk = t.value
            Header(tk?.title ?: "Обращение", { if (!m.back()) m.home(Screen.SUPPORT) }) {
                if (tk != null && tk.status != "closed") {
                    GhostButton("Закрыть", height = 40.dp, color = C.text2) { scope.launch { closeTicket(m, id, t) } }
                }
            }
            ErrorBox(err.value)
            if (tk == null) {
                if (err.value == null) Spinner()
            } else {
                Tag(ticketStatusText(tk.status), if (tk.status == "closed") C.muted else C.cyan)
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), list, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(msgs.size, TicketItemsKey({ it.id }, msgs), TicketContentType(TicketNoContentType, msgs)) { TicketItemContent(msgs)(this, it) }
                }
                if (tk.blocked) {
                    InfoBox("Обращение закрыто. Если вопрос остался, напишите новое.")
                } else {
                    AttachRow(files)
                    Field(msg.value, { msg.value = it.take(3900) }, label = "Ответ", placeholder = "Напишите сообщение")
                    GradButton("Отправить", Modifier.fillMaxWidth(), icon = Ic.send, loading = sending.value) {
                        if (msg.value.isBlank() && files.isEmpty()) return@GradButton
                        sending.value = true
                        scope.launch { sendTicketReply(ctx, m, files, id, msg, t, sending) }
                    }
                }
            }
        }
    }
}
