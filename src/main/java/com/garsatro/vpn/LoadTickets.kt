/*
 * Fetches tickets once into the cache and screen state; a failure silently leaves both unchanged.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

suspend fun loadTickets(
    model: AppModel,
    tickets: MutableState<List<Ticket>?>
) {
    runCatching {
        val t = model.cab.tickets()
        model.ticketsCache = t
        tickets.value = t
    }
}
