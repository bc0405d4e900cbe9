/*
 * Runs the deletion in two guarded phases. A failed server call stops before any message, detach
 * or reload, and failures in the later phase are still reported through errState.
 */
package com.garsatro.vpn

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Unlinks the device, then detaches this phone if it was the one removed, otherwise lets the
 * model know that a slot was freed, and reloads the list. Failures are shown as the error text.
 */
suspend fun deleteDeviceAndReload(
    model: AppModel,
    sub: Sub?,
    dev: Device,
    myHwid: String,
    scope: CoroutineScope,
    ctx: Context,
    busyState: MutableState<Boolean>,
    errState: MutableState<String?>,
) {
    try {
        // A null sub throws here, inside the try, and is reported as the error text like any
        // server failure.
        model.cab.deleteDevice(sub!!.id, dev.hwid)
    } catch (e: Exception) {
        errState.value = e.human
        return
    }
    try {
        model.say("Устройство отвязано")
        // Detaching only when the removed hwid is this phone's keeps removing another device from
        // switching this phone off.
        if (dev.hwid == myHwid) model.detach(sub!!.id) else model.afterDeviceFreed()
        loadDevices(sub, scope, model, ctx, busyState, errState, myHwid)
    } catch (e: Exception) {
        errState.value = e.human
    }
}
