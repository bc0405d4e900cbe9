/*
 * Fetches tickets in an endless loop until its coroutine is cancelled, updating the cache and the
 * Compose state on each success.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// Refreshes the ticket list every 20 seconds.
suspend fun pollTickets(
    model: AppModel,
    tickets: MutableState<List<Ticket>?>,
    noTickets: MutableState<Boolean>
) {
    while (true) {
        runCatching {
            val t = model.cab.tickets()
            model.ticketsCache = t
            tickets.value = t
            noTickets.value = false
        }.onFailure { e ->
            if (e is CancellationException) throw e
            // A failed fetch keeps the last shown list; the empty flag is set only if no list ever
            // loaded.
            noTickets.value = (tickets.value == null)
        }
        delay(20_000)
    }
}
