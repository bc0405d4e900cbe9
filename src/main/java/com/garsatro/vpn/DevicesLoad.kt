/*
 * The device list loader every devices action ends with: it reads the subscription's devices into
 * the model (putDevices, so the cabinet's place count follows) and keeps the busy flag and the
 * error text of the screen. When this phone is on the list, Guard notes it, as the model's own
 * place check does. The returned Job lets callers wait for the list (DevicesLoadJoin).
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun loadDevices(
    s: Sub?,
    scope: CoroutineScope,
    m: AppModel,
    ctx: Context,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    myHwid: String?,
): Job = scope.launch {
    if (s == null) return@launch
    busy.value = true
    try {
        val r = m.cab.devices(s.id)
        m.putDevices(s.id, r)
        err.value = null
        if (r.first.any { it.hwid == myHwid }) Guard.see(ctx, s.id)
    } catch (e: Exception) {
        err.value = e.human
    } finally {
        busy.value = false
    }
}
