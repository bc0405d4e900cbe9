/*
 * The «Сессии» card of the security screen: the devices signed in now, with «Завершить» for each
 * but this one (sessionsCardEndSession, which answers the fresh lists), and the recent finished
 * ones below. busy is true while the list loads or a session is ending; the small sessionsCard…
 * functions set the card's states for that helper.
 */
package com.garsatro.vpn

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Replaces the (active, past) pair as one value, so the card recomposes with both lists at once
 * and never shows one list fresh and the other stale.
 */
internal fun sessionsCardSetData(sessions: MutableState<Pair<List<Session>, List<Session>>>, v: Pair<List<Session>, List<Session>>) { sessions.value = v }
internal fun sessionsCardSetError(err: MutableState<String>, v: String) { err.value = v }
internal fun sessionsCardSetBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }

@Composable
fun SessionsCard(m: AppModel) {
    // This scope belongs to the card's composition, so a session-ending coroutine started by a tap
    // is cancelled if the card leaves the screen.
    val scope = rememberCoroutineScope()
    // The first list holds the active sessions and the second the finished ones; both stay empty
    // until the first load succeeds.
    val sessions = remember { mutableStateOf<Pair<List<Session>, List<Session>>>(emptyList<Session>() to emptyList()) }
    val err = remember { mutableStateOf("") }
    // Starts true so the spinner shows at once, before the first load has finished.
    val busy = remember { mutableStateOf(true) }
    // The Unit key runs the load once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        try {
            sessionsCardSetData(sessions, m.cab.sessions())
        } catch (e: Exception) {
            // On failure the lists stay as they were and the error text comes from the message of
            // e.api().
            sessionsCardSetError(err, e.api().message)
        } finally {
            // Runs on success and on failure alike, so the spinner cannot stay up after an error.
            sessionsCardSetBusy(busy, false)
        }
    }

    @Composable
    fun SessionRow(s: Session, end: Boolean) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Title(s.title, body(14, FontWeight.ExtraBold))
                for (l in s.lines) Text(l, style = body(12, FontWeight.Medium, C.muted))
            }
            // The current device gets a tag instead of the end action, and past rows, passed end =
            // false, get neither.
            if (s.current) Tag("Это устройство", C.ok)
            else if (end) Text(
                "Завершить",
                Modifier.clip(RoundedCornerShape(8.dp)).clickable(enabled = !busy.value) {
                    // busy is set before the launch, so enabled = !busy.value turns off every
                    // «Завершить» at once and a second tap cannot start another request.
                    sessionsCardSetBusy(busy, true)
                    scope.launch { sessionsCardEndSession(m, s.id, sessions, err, busy) }
                }.padding(6.dp),
                style = body(13, FontWeight.ExtraBold, C.danger),
            )
        }
    }

    Column(
        Modifier.fillMaxWidth().glass(20.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon2(Ic.phone, C.cyan, 18.dp)
            Text("Сессии", style = body(15, FontWeight.ExtraBold))
        }
        // An empty string means no error here and is passed on as null.
        ErrorBox(err.value.ifEmpty { null })
        val (active, past) = sessions.value
        if (active.isEmpty() && past.isEmpty()) {
            // Only reached when both lists are empty: while busy the spinner shows, and afterwards
            // the empty note shows only without an error, so a failed load leaves just the
            // ErrorBox.
            if (busy.value) Spinner() else if (err.value.isEmpty()) InfoBox("Сессий пока нет")
        }
        for (s in active) SessionRow(s, true)
        if (past.isNotEmpty()) {
            Text("Завершённые", style = body(13, FontWeight.Bold, C.muted))
            for (s in past) SessionRow(s, false)
        }
    }
}
