/*
 * Reissues the key for subscription s, announces it, forces a model refresh, then reloads the
 * device list. Any failure lands in err.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DevicesRevoke(
    private val m: AppModel,
    private val s: Sub?,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val myHwid: String?
) {
    suspend operator fun invoke() {
        try {
            // s!! throws when s is null, and that exception is caught below and shown through err
            // like any other.
            m.cab.revoke(s!!.id)
            m.say("Ключ перевыпущен")
            m.refresh(true)
            loadDevices(s, scope, m, ctx, busy, err, myHwid)
        } catch (e: Exception) {
            err.value = e.human
        }
    }
}
