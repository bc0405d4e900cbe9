/*
 * A suspending wrapper around loadDevices: it starts it with the same arguments and joins the returned
 * job, so the caller resumes only after loading ends.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DevicesLoadJoin(
    private val s: Sub?,
    private val scope: CoroutineScope,
    private val m: AppModel,
    private val ctx: Context,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val myHwid: String?
) {
    suspend operator fun invoke() {
        loadDevices(s, scope, m, ctx, busy, err, myHwid).join()
    }
}
