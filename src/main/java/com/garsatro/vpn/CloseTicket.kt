/*
 * Closes a ticket, announces this, then reloads the ticket into state; an exception skips the
 * remaining steps, leaves the state unchanged and is reported.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

suspend fun closeTicket(model: AppModel, id: Long, ticketState: MutableState<Ticket?>) {
    try {
        model.cab.closeTicket(id)
        model.say("Обращение закрыто")
        // Reload the ticket so the screen shows its closed state
        ticketState.value = model.cab.ticket(id)
    } catch (e: Exception) {
        model.say(e.human)
    }
}
