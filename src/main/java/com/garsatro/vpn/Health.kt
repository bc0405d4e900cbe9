/*
 * Decides which servers to offer by pinging through Xray, where any result above zero counts as
 * alive, and by using Xray.ranked to choose which fallbacks to try.
 */
package com.garsatro.vpn

import android.content.Context

/** Operational logic: check the connected server and find working alternatives. */
object Health {
    /**
     * Servers that answer right now, best first (empty = all down).
     * Returns the current server alone if it answers a fresh ping; otherwise
     * the four best-ranked other servers, keeping those that answer.
     */
    suspend fun alive(ctx: Context, cur: Server, list: List<Server>): List<Server> {
        if (Xray.ping(ctx, cur) > 0) return listOf(cur)
        Xray.forget() // current is down
        // The current server is dropped by id, so a duplicate entry for it is never tried again as
        // a fallback.
        val rest = Xray.ranked(ctx, list.filter { it.id != cur.id }).take(4)
        return rest.filter { Xray.ping(ctx, it) > 0 }
    }
}
