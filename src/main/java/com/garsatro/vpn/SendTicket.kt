/*
 * Submits a new ticket: uploads attachments, builds the body, creates the ticket, resets the form,
 * refreshes the list and opens the ticket. Any exception goes to err, and sending is cleared in
 * every case.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun sendTicket(
    ctx: Context,
    model: AppModel,
    files: SnapshotStateList<Attach>,
    chat: SnapshotStateList<Pair<String, String>>,
    cat: MutableState<String?>,
    text: MutableState<String>,
    title: MutableState<String>,
    showNew: MutableState<Boolean>,
    needHuman: MutableState<Boolean>,
    tickets: MutableState<List<Ticket>?>,
    err: MutableState<String?>,
    sending: MutableState<Boolean>
) {
    try {
        val ids = uploadAll(ctx, model, files.toList())
        // The body is an optional "[category]" line, then the trimmed text, a blank line, a marker
        // and the short device name.
        val header =
            (cat.value?.let { "[$it]\n" } ?: "") + text.value
                .trim() + "\n\n\uD83D\uDCF1 " + shortDevice(model)
        // Only the body is capped, at 3900 characters; the title is just trimmed.
        val id = model.cab.newTicket(title.value.trim(), header.take(3900), ids)
        model.say("Обращение отправлено")

        title.value = ""
        text.value = ""
        cat.value = null
        files.clear()
        showNew.value = false
        chat.clear()
        needHuman.value = false

        // A failed refresh keeps the old list instead of failing a send that already succeeded.
        val refreshed = runCatching { model.cab.tickets() }.getOrNull()
        tickets.value = (refreshed ?: tickets.value)

        if (id > 0) {
            model.ticketId = id
            model.go(Screen.TICKET)
        }
    } catch (e: Exception) {
        err.value = e.human
    } finally {
        sending.value = false
    }
}
