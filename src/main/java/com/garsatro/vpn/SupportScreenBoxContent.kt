/*
 * Builds the scrollable body of the support screen as a composable lambda on BoxScope. It reads
 * and writes state objects passed in by the caller, and every MutableState and SnapshotStateList
 * is held by reference, so a tap here changes the caller's state and Compose redraws this body
 * from it. The body runs top to bottom through four parts: a toggle between a new-ticket form and
 * a diagnostics link, a quick-help chat driven by ask and callHuman, the ticket list fed by
 * tickets and noTickets, and a mail link. Sending a ticket runs in the caller's CoroutineScope, so
 * its result arrives after the tap's composition has already finished.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scrollable content of the support screen, placed inside the pull-to-refresh box.
internal class SupportScreenBoxContent(
    private val model: AppModel,
    private val context: Context,
    private val showNew: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val text: MutableState<String>,
    private val files: SnapshotStateList<Attach>,
    private val cat: MutableState<String?>,
    private val err: MutableState<String?>,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val chat: SnapshotStateList<Pair<String, String>>,
    private val needHuman: MutableState<Boolean>,
    private val tickets: MutableState<List<Ticket>?>,
    private val ai: MutableState<Boolean>,
    private val asking: MutableState<Boolean>,
    private val showAllFaq: MutableState<Boolean>,
    private val q: MutableState<String>,
    private val noTickets: MutableState<Boolean>,
) {
    /**
     * invoke receives the pull-to-refresh BoxScope and re-enters it with with(), so the body is
     * composed as a BoxScope extension just like a plain lambda would be.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(pullScope: BoxScope) = with(pullScope) {
        // statusBarsPadding and imePadding come before verticalScroll, so the scrolling viewport
        // itself shrinks for the status bar and keyboard. The padding placed after verticalScroll
        // sits inside the scrolled content and scrolls with the items. The scroll state is taken
        // from topScroll(model) rather than created here.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().imePadding()
                .verticalScroll(topScroll(model))
                .padding(horizontal = 20.dp).padding(top = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Header("Поддержка", null)
            Text(
                "Ответим здесь и пришлём уведомление в Telegram",
                style = body(13, FontWeight.Medium, C.muted),
            )

            // The write button only flips showNew, so a second tap hides the form without clearing
            // it. Typed text survives because it lives in the caller's state, not in this
            // composition.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                GradButton(
                    "Написать",
                    Modifier.weight(1f),
                    height = 48.dp,
                    icon = Ic.plus,
                ) { showNew.value = !showNew.value }
                GhostButton("Telegram", Modifier.weight(1f), height = 48.dp, icon = Ic.send) {
                    // openUrl is given the Context passed into the constructor.
                    openUrl(context, "https://t.me/example_support")
                }
            }

            // showNew selects exactly one of two blocks, either the ticket form or the diagnostics
            // row, never both.
            if (showNew.value) {
                Column(
                    Modifier.fillMaxWidth().gradCard(20.dp).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("Новое обращение", style = display(17))
                    Text(
                        "Что случилось?",
                        style = body(13, FontWeight.Bold, C.text2),
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The chips behave as a single choice: each compares its own value with
                        // cat.value, so picking one deselects the others.
                        CategoryChips(cat, title)
                    }
                    // take(255) trims long input instead of rejecting it, so pasting 300
                    // characters keeps the first 255.
                    Field(title.value, { title.value = it.take(255) }, label = "Тема", placeholder = "Коротко о проблеме")
                    // The message body is trimmed the same way, to at most 3900 characters.
                    OutlinedTextField(
                        value = text.value,
                        onValueChange = { text.value = it.take(3900) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                        textStyle = body(14, FontWeight.Medium),
                        placeholder = { Text("Опишите проблему подробнее", style = body(14, FontWeight.Medium, C.muted)) },
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color(0x5505070D),
                            unfocusedContainerColor = Color(0x5505070D),
                            cursorColor = C.cyan,
                            focusedBorderColor = C.cyan,
                            unfocusedBorderColor = C.line2,
                        ),
                    )
                    AttachRow(files)
                    // err.value is null after a tap that passes validation, and holds a message
                    // after blank fields or a failed request.
                    ErrorBox(err.value)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        GradButton(
                            "Отправить",
                            Modifier.weight(1f),
                            height = 48.dp,
                            icon = Ic.send,
                            loading = sending.value,
                            onClick = SendOnClick(text, files, scope, cat, title, showNew, needHuman, model, chat, tickets, err, sending),
                        )
                        // Cancel hides the form and clears the error but keeps the typed title,
                        // text, category and attachments for the next time the form is opened.
                        GhostButton(
                            "Отмена",
                            Modifier.weight(1f),
                            height = 48.dp,
                            color = C.text2,
                        ) { showNew.value = false; err.value = null }
                    }
                }
            } else {
                // Shown only while the form is closed; it navigates with model.go(Screen.DIAG).
                Column(Modifier.fillMaxWidth().glass(20.dp)) {
                    MenuRow(
                        Ic.activity,
                        "Не работает VPN?",
                        last = true,
                        subtitle = "Проверим всё за несколько секунд",
                    ) { model.go(Screen.DIAG) }
                }
            }

            Column(Modifier.fillMaxWidth().glass(20.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon2(Ic.bolt, C.cyan, size = 18.dp)
                    Text("Быстрая помощь", Modifier.weight(1f), style = body(15, FontWeight.ExtraBold))
                    // The same ai flag also picks the label on non-user bubbles and decides
                    // whether the question field stays visible once the chat has entries.
                    if (ai.value) {
                        Text(
                            "ИИ-помощник",
                            Modifier.clip(RoundedCornerShape(99.dp)).background(C.cyan.copy(alpha = 0.12f))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            style = body(11, FontWeight.ExtraBold, C.cyan),
                        )
                    }
                }
                Text(
                    "Отвечает сразу. Если не помогло, позовите человека.",
                    style = body(12, FontWeight.Medium, C.muted),
                )
                // Each chat entry is a (role, message) pair. Role "user" draws the user's bubble
                // with no label; any other role is labelled "Помощник" when ai is on and "Ответ"
                // otherwise. The loop walks a copy made by toList.
                for ((role, message) in chat.toList()) {
                    Bubble(message, role == "user", label = if (role == "user") null else if (ai.value) "Помощник" else "Ответ")
                }
                // The typing row appears only while asking.value is true.
                if (asking.value) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            Modifier.size(16.dp),
                            color = C.cyan,
                            strokeWidth = 2.dp,
                        )
                        Text("Помощник печатает…", style = body(12, FontWeight.Medium, C.muted))
                    }
                }
                // Suggested questions appear only while the chat is empty. Tapping one passes its
                // text to ask.
                if (chat.isEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        with(SupportScreenFaqChips(showAllFaq, scope, model, chat, asking, q, ai, needHuman)) { Content() }
                    }
                }
                // The field is shown while ai is on, or before any message exists. With ai off and
                // at least one entry, the field disappears and only the call-human and restart
                // buttons can follow.
                if (ai.value || chat.isEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = q.value,
                            onValueChange = { q.value = it.take(1500) },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            placeholder = { SupportScreenAiHint(ai).Content() },
                            textStyle = body(14, FontWeight.Medium),
                            shape = RoundedCornerShape(14.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                cursorColor = C.cyan,
                                focusedBorderColor = C.cyan, unfocusedBorderColor = C.line2,
                            ),
                        )
                        // This send box passes whatever q.value holds at tap time, while the
                        // prompt chips pass their own text directly.
                        Box(
                            Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(C.grad)
                                .clickable { ask(chat, scope, asking, q, ai, needHuman, model, q.value) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon2(Ic.send, C.onGrad, size = 20.dp)
                        }
                    }
                }
                // Both conditions are needed. Clearing the chat hides these buttons even if
                // needHuman is still true.
                if (needHuman.value && chat.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        GhostButton(
                            "Позвать человека",
                            Modifier.weight(1f),
                            height = 44.dp,
                            color = C.cyan,
                            icon = Ic.user,
                        ) { callHuman(chat, title, text, showNew) }
                        GhostButton(
                            "Заново",
                            Modifier.weight(1f),
                            height = 44.dp,
                            color = C.text2,
                        ) { chat.clear(); needHuman.value = false }
                    }
                }
            }

            SectionLabel("Мои обращения")
            // tickets.value is read once, so every branch and the loop below see the same value in
            // this pass, and the null checks smart-cast list.
            val list = tickets.value
            // There are four outcomes. Null with noTickets shows the failure notice; null alone
            // shows a spinner; an empty list shows the no-tickets notice; anything else draws the
            // rows. noTickets must be checked first because the first two cases share a null list.
            if (list == null && noTickets.value) {
                InfoBox("Обращения не загрузились. Проверьте интернет, мы попробуем ещё раз сами.")
            } else if (list == null) {
                // align(Alignment.CenterHorizontally) is available through the ColumnScope of the
                // enclosing Column.
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally), color = C.cyan)
            } else if (list.isEmpty()) {
                InfoBox("Обращений пока нет")
            } else {
                Column(Modifier.fillMaxWidth().glass(20.dp)) {
                    // withIndex draws dividers only between rows, so three tickets get two
                    // dividers and a single ticket gets none.
                    for ((index, x) in list.withIndex()) {
                        // The id is stored in model.ticketId before model.go(Screen.TICKET), so
                        // the id is already set when the ticket screen is reached.
                        TicketRow(x) { model.ticketId = x.id; model.go(Screen.TICKET) }
                        if (index != list.lastIndex) {
                            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(1.dp).background(C.line))
                        }
                    }
                }
            }

            // The address text opens through openUrl with a mailto URI, reusing the same helper as
            // the Telegram button.
            Text(
                "Почта: help@mail.example",
                Modifier.clickable { openUrl(context, "mailto:help@mail.example") },
                style = body(12, FontWeight.Medium, C.muted),
            )
        }
    }
}
