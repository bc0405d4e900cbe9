/*
 * Applies the chosen seat count to the subscription, announces it and calls onDone on success; on
 * failure shows a readable error, and always clears busy.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun reduceDialogAction(
    model: AppModel, sub: Sub,
    onDone: () -> Unit,
    n: MutableIntState,
    err: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        model.cab.reduceDevices(sub.id, n.intValue)
        model.say("Мест теперь: ${n.intValue}")
        onDone()
    } catch (e: Exception) { err.value = e.api().human }
    finally { busy.value = false }
}
