/*
 * Refreshes the ticket every ten seconds for as long as the calling coroutine lives, announces
 * status changes through m.say, and marks the newest message id via Notifier.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun pollTicket(m: AppModel, id: Long, t: MutableState<Ticket?>, err: MutableState<String?>, ctx: Context) {
  while (true) {
      try {
        val nt = m.cab.ticket(id)
        val old = t.value
        // On the first successful load there is no earlier ticket to compare, so nothing is
        // announced.
        if (old != null) {
          if (nt.status != old.status) {
            val text = when (nt.status) {
              "answered" -> "Поддержка ответила"
              "pending" -> "Поддержка ждёт вашего ответа"
              "closed" -> "Обращение закрыто"
              else -> "Обращение снова открыто"
            }
            m.say(text)
          }
        }
        t.value = nt
        err.value = null
        nt.messages.maxOfOrNull { it.id }?.let { Notifier.markTicket(ctx, id, it) }
      } catch (e: Exception) {
        // An error is only shown before any ticket has loaded; later failures keep the last ticket
        // silently.
        if (t.value == null) err.value = e.human
      }
      delay(10_000)
  }
}
