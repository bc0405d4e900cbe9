/*
 * Ends session id, stores the returned lists in sessions, and passes any Exception's api() message
 * to err.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

internal suspend fun sessionsCardEndSession(
    m: AppModel,
    id: String,
    sessions: MutableState<Pair<List<Session>, List<Session>>>,
    err: MutableState<String>,
    busy: MutableState<Boolean>
) {
        try {
            val r = m.cab.endSession(id)
            sessionsCardSetData(sessions, r)
            m.say("Готово")
        } catch (e: Exception) {
            sessionsCardSetError(err, e.api().message)
        } finally {
            // Runs on both success and failure, so busy always ends false.
            sessionsCardSetBusy(busy, false)
        }
}
