/*
 * Sets the busy flag, waits 400 ms, runs refresh, and clears the flag in finally, even if refresh
 * throws or is cancelled.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Обновление по «потяни вниз»: индикатор занятости держится на время паузы и перезагрузки. */
internal suspend fun pullRefresh(refresh: suspend () -> Unit, pullBusy: MutableState<Boolean>) {
    pullBusy.value = true
    try {
        delay(400)                  // пауза перед обновлением
        refresh()
    } finally {
        pullBusy.value = false
    }
}
