/*
 * A refresh button whose spinning state mirrors the shared busy flag, and tapping it starts a new
 * device load.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class DevicesRefreshButton(
    private val s: Sub?,
    private val scope: CoroutineScope,
    private val m: AppModel,
    private val ctx: Context,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val myHwid: String?
) {
    @Composable
    fun Content() {
        val refreshing = busy.value
        // The click lambda is remembered and rebuilt only when s, scope, m or ctx change.
        RefreshBtn(refreshing, false, remember(s, scope, m, ctx) { { loadDevices(s, scope, m, ctx, busy, err, myHwid) } })
    }
}
